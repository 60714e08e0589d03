/*
 * A close listener whose click handler does nothing, used by the login-failed dialog.
 */
package com.bravetro.android.activities

import android.view.View

object UnauthorizedDialogClickListener : View.OnClickListener {
    override fun onClick(view: View) {

    }
}
