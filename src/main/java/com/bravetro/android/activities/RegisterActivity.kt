/*
 * Creates an account. The submit button checks the email and password locally, then builds a
 * RegisterRequest from the fields, a newly generated temporary token and the "token" and "sku"
 * values read with getIntentExtra. It posts the request through ApiClient. The loading view is
 * shown on each press and hidden on every exit path: failed validation, any response, and errors.
 * A 200 or 201 opens LoginActivity with the same temporary token. The listed 4xx codes parse the
 * body as a RegisterResponse to show its message.
 */
package com.bravetro.android.activities

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.util.Patterns
import android.view.View
import com.google.gson.Gson
import com.bravetro.android.dialogs.ToastDialog
import com.bravetro.android.network.RegisterRequest
import com.bravetro.android.network.RegisterResponse
import com.bravetro.android.utils.Analytics
import com.bravetro.android.utils.FontManager
import com.bravetro.android.utils.ApiClient
import com.bravetro.android.utils.applySchedulers
import com.bravetro.android.utils.getIntentExtra
import com.bravetro.android.utils.randomString
import com.bravetro.android.utils.setClickAction
import com.webroot.mobile.android.securewifi.R
import kotlinx.android.synthetic.main.activity_register.*
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.jetbrains.anko.startActivity
import java.net.HttpURLConnection
import java.util.regex.Pattern

class RegisterActivity : AppCompatActivity() {

    val tag = "RegisterActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // Fixes the screen to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        enterYourEmailTextView.typeface = FontManager.titilliumRegular
        enterPasswordTextView.typeface = FontManager.titilliumRegular
        loginRequirementsTextView.typeface = FontManager.titilliumRegular

        // Only the presence of the extra matters; its value is never read.
        if (intent.hasExtra("clearFields")) {
            emailField.setText("")
            passwordField.setText("")
        }

        submitButton.setClickAction {

            // Shown before validation so the overlay appears at once. A failed check hides it
            // again just below.
            loading.visibility = View.VISIBLE

            Analytics.logEvent(this, "create_account", null)

            if (!validateCredentials(emailField.text.toString(), passwordField.text.toString())) {
                loading.visibility = View.GONE
                return@setClickAction
            }

            // A new token is made on every press. The same value goes into the request and, on
            // success, to LoginActivity, so it is kept in one local.
            val tempToken = generateTempToken()

            val email = emailField.text.toString()
            val password = passwordField.text.toString()
            val token = getIntentExtra("token")
            val sku = getIntentExtra("sku")

            Log.d("TagX", "Purchase token: ***")
            Log.d("TagX", "App temp token: ***")
            Log.d("TagX", "email: $email")
            Log.d("TagX", "password: ***")
            Log.d("TagX", "sku: $sku")

            ApiClient.api.register(RegisterRequest(token, tempToken, email, password, sku)).applySchedulers().subscribe({
                loading.visibility = View.GONE
                Log.d("IT", "Response: $it")
                Log.d("IT", "Response code: ${it.code()}")
                when (it.code()) {
                    HttpURLConnection.HTTP_CREATED,
                    HttpURLConnection.HTTP_OK -> {
                        Analytics.logEvent(this, "signup_completed", null)

                        // Passes the tempToken that was sent with this request and flags that the
                        // login screen should show verification.
                        startActivity<LoginActivity>("showVerificationRequired" to true,
                                "ApplicationTemporaryToken" to tempToken)
                    }
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_CONFLICT,
                    422 -> {
                        val msg = it.errorBody()!!.string()
                        val bundle = Bundle()
                        bundle.putString("signup_err_desc", msg)
                        Analytics.logEvent(this, "sign_up_error", bundle)
                        if (msg != null) {
                            Log.e(tag, msg)
                            // Expects a JSON body shaped like RegisterResponse, with error.message
                            // holding the text to show.
                            val message = Gson().fromJson(msg, RegisterResponse::class.java).error.message
                            ToastDialog.create(message, null)
                                    .show(fragmentManager, "webrootToast")
                        } else {
                            Log.e(tag, "Empty error message")
                            ToastDialog.create("Empty error message", null)
                                    .show(fragmentManager, "webrootToast")
                        }
                    }
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        ToastDialog.create("Sorry, something went wrong. Please try again later.", null)
                                .show(fragmentManager, "webrootToast")
                    }
                }
            }, {
                loading.visibility = View.GONE
                var msg = it.localizedMessage
                // The safe call plus == true treats a null message as "no 401". A message
                // containing 401 gets an extra hint to verify through the inbox link.
                if (msg?.contains("401") == true)
                    msg += "\n\nPlease verify your account by clicking a link in your inbox"
                ToastDialog.create(msg, null)
                        .show(fragmentManager, "webrootToast")
            })
        }
    }

    private fun validateCredentials(email: String, password: String): Boolean {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastDialog.create("Please provide valid email (e.g. user@host.com)", null)
                    .show(fragmentManager, "webrootToast")
            return false
        }
        // 9 to 30 characters, no < or >, at least 6 letters/specials and 3 digits
        if (!Pattern.compile("^(?!(.*)[<>])(?=(.*[a-zA-Z#\$@!%&*?]){6,})(?=(.*[0-9]){3,}).{9,30}\$").matcher(password).matches()) {
            ToastDialog.create("Password should have between 9 and 30 characters; minimum 6 alpha or special characters (except < and >); minimum 3 numeric characters.", null)
                    .show(fragmentManager, "webrootToast")
            return false
        }
        return true
    }

    private fun generateTempToken(): String {
        // SHA-1 of a 40-character random string, hex-encoded into a 40-character lowercase string.
        val token = Hex.encodeHex(DigestUtils.sha(randomString(40)))
        return String(token)
    }

    override fun onBackPressed() {
        // Back always reports cancellation to the caller before finishing.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
