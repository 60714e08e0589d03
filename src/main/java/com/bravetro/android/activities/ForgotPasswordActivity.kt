/*
 * Lets the user ask for a password reset email. The send button checks the typed address locally,
 * posts it through ApiClient, and turns the response status into a dialog, a toast or closing the
 * screen. A loading overlay is shown before the call and hidden again in both the response and the
 * error callback. The pending call is kept in resetRequest so that onDestroy can dispose of it. On
 * HTTP 202 the activity sets RESULT_OK, records CHECK_EMAIL with
 * Application.setVerificationDialogOnLogin, and finishes.
 */
package com.bravetro.android.activities

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import com.bravetro.android.Application
import com.bravetro.android.dialogs.MessageDialogFragment
import com.bravetro.android.dialogs.ToastDialog
import com.bravetro.android.network.ResetPasswordRequest
import com.bravetro.android.utils.Analytics
import com.bravetro.android.utils.FontManager
import com.bravetro.android.utils.ApiClient
import com.bravetro.android.utils.applySchedulers
import com.webroot.mobile.android.securewifi.R
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_forgot_password.*
import org.json.JSONObject
import java.net.HttpURLConnection

class ForgotPasswordActivity : BaseActivity() {

    val tag = "ForgotPasswordActivity"
    /**
     * Subscription of the latest reset call. Each press of send replaces it, so onDestroy disposes
     * only the most recent one.
     */
    private var resetRequest: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        forgotYourPasswordTextView.typeface = FontManager.titilliumSemibold
        enterTheEmailAddressTextView.typeface = FontManager.titilliumRegular
        emailEditText.typeface = FontManager.titilliumRegular
        sendEmailButton.typeface = FontManager.titilliumBold
        wifiSecurityTextView.typeface = FontManager.titilliumSemibold

        sendEmailButton.setOnClickListener { view ->

            val email = emailEditText.text.toString()

            Analytics.logEvent(this, "pw_reset", null)

            // Empty or malformed addresses never reach the network. The user gets a modal message
            // instead.
            if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                MessageDialogFragment.newInstance(view.context, R.string.verification_required, R.string.please_enter_your_email)
                        .setButtonListener(null)
                        .show((view.context as Activity).fragmentManager, "showMessage")
            } else {
                forgotPasswordLoadingFrameLayout.visibility = View.VISIBLE
                // Error statuses arrive in the first callback as a response code with an
                // errorBody. Only thrown failures, such as having no connection, reach the second
                // callback.
                resetRequest = ApiClient.api
                        .resetPassword(ResetPasswordRequest(email))
                        .applySchedulers()
                        .subscribe({ response ->
                            forgotPasswordLoadingFrameLayout.visibility = View.GONE

                            // Statuses not listed here, such as 404, only hide the overlay and
                            // show no message.
                            when (response.code()) {
                                HttpURLConnection.HTTP_ACCEPTED -> {
                                    setResult(Activity.RESULT_OK)
                                    com.bravetro.android.Application.setVerificationDialogOnLogin(Application.VerificationDialogReason.CHECK_EMAIL)
                                    finish()
                                }
                                HttpURLConnection.HTTP_FORBIDDEN -> {
                                    val errorBody = response.errorBody()
                                    if (errorBody != null) {
                                        val errorJson = JSONObject(errorBody.string())
                                        // opt returns null when the key is missing. That skips the
                                        // lockout dialog and falls through to the generic error
                                        // below.
                                        val lockedOutTimeInSeconds = errorJson.opt("lockedOutTimeInSeconds")
                                        if (lockedOutTimeInSeconds != null) {
                                            // Lockout time in whole minutes, rounded up
                                            val minutes = with(lockedOutTimeInSeconds as Int) {
                                                // For example, 125 seconds gives 2 + 1 = 3 minutes,
                                                // while 120 seconds gives exactly 2.
                                                this / 60 + if (this % 60 == 0) 0 else 1
                                            }
                                            MessageDialogFragment.newInstance(getString(R.string.password_reset_limit_exceeded), getString(R.string.for_security_reason_password, minutes))
                                                    .setCloseHidden(true)
                                                    .setButtonText(getString(R.string.ok))
                                                    .show(fragmentManager, "showMessage")
                                            // Leaves only the subscribe lambda, so the generic
                                            // Unknown Error dialog below is skipped.
                                            return@subscribe
                                        }
                                    }
                                    // Reached when a 403 has no body or its JSON has no lockout
                                    // field.
                                    Log.e(tag, "Unknown Error")
                                    MessageDialogFragment.newInstance("Error", "Unknown Error")
                                            .show(fragmentManager, "showMessage")
                                }
                                HttpURLConnection.HTTP_BAD_REQUEST -> {
                                    val errorBody = response.errorBody()
                                    if (errorBody != null) {
                                        val errorJson = JSONObject(errorBody.string())
                                        // Expects an "Email" array in the error JSON. Only its
                                        // first entry is logged, and the user sees a fixed
                                        // message.
                                        val errors = errorJson.getJSONArray("Email")
                                        Log.e("NET", errors[0] as String)
                                        ToastDialog.create("Please provide valid email address", null)
                                                .show(fragmentManager, "webrootToast")
                                    } else {
                                        showErrorToast(true)
                                    }
                                }
                                HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                                    showErrorToast(false)
                                }
                            }
                        }, {
                            // Failures with no HTTP response end here, and the exception's
                            // localized message is shown unchanged.
                            forgotPasswordLoadingFrameLayout.visibility = View.GONE
                            val message = it.localizedMessage
                            ToastDialog.create(message, null)
                                    .show(fragmentManager, "webrootToast")
                        })

            }
        }

        closeButton.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops callbacks from a late response from reaching the views of a destroyed
        // activity.
        resetRequest?.dispose()
    }

    /**
     * Shared fallback toast for a 400 without a body and for a 500 response.
     */
    private fun showErrorToast(goToPreviousActivity: Boolean) {

        ToastDialog.create("Sorry, something went wrong. Please try again later.", null)
                .show(fragmentManager, "webrootToast")
    }
}
