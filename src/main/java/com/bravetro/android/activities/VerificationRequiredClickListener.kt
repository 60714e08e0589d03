/*
 * A close listener whose click handler does nothing, used by the verification-required dialog.
 */
package com.bravetro.android.activities

import android.view.View

object VerificationRequiredClickListener : View.OnClickListener {
    override fun onClick(view: View) {

    }
}
