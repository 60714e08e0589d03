/*
 * A close listener whose click handler does nothing, used by the verification dialog.
 */
package com.bravetro.android.activities

import android.view.View

object VerificationDialogClickListener : View.OnClickListener {
    override fun onClick(view: View) {

    }
}
