/*
 * Signs a user in, either with a typed email and password or, from the verification-required
 * dialog, with a temporary token taken from the launching intent. Both paths post a login request,
 * store the returned JWT in AppSettings and then share one chain. loginWithStoredInstallation
 * reuses a cached installation id, or fetches a push token on a worker thread and registers an
 * installation first. authenticateUser then trades the license code for a session token and VPN
 * keys. setLoginInputsEnabled(false) marks a request in flight and most failure paths call it with
 * true. AppSettings and Application hold the state shared across launches: remember-me, session
 * token, username, installation id and a pending verification dialog reason.
 */
package com.bravetro.android.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.android.gms.iid.InstanceID
import com.velrolio.sdk.UserSession as CredentialStore
import com.velrolio.sdk.VpnManager
import com.velrolio.sdk.smb.SaferApiClient
import com.velrolio.sdk.smb.response.AuthResponse
import com.velrolio.sdk.smb.response.BaseResponse
import com.velrolio.sdk.smb.response.InstallationResponse
import com.bravetro.android.AppSettings
import com.bravetro.android.Application
import com.bravetro.android.dialogs.MessageDialogFragment
import com.bravetro.android.dialogs.ToastDialog
import com.bravetro.android.network.ExplicitLoginRequest
import com.bravetro.android.network.ImplicitLoginRequest
import com.bravetro.android.network.LoginResponse
import com.bravetro.android.user.UserSession
import com.bravetro.android.utils.ActivityLauncher
import com.bravetro.android.utils.ApiClient
import com.bravetro.android.utils.ApiErrorUtils
import com.bravetro.android.utils.ApiUtils
import com.bravetro.android.utils.Analytics
import com.bravetro.android.utils.ConnectionUtils
import com.bravetro.android.utils.MiscUtils
import com.bravetro.android.utils.ResponseCallback
import com.bravetro.android.utils.VpnUtils
import com.bravetro.android.utils.applySchedulers
import com.bravetro.android.utils.createMidParams
import com.bravetro.android.utils.getAndroidId
import com.bravetro.android.utils.getIntentExtra
import com.bravetro.android.utils.getLicenseCodeFromStoredJwt
import com.bravetro.android.utils.getLicenseCodeFromToken
import com.bravetro.android.utils.getOsVersion
import com.bravetro.android.utils.setCheckedChangeAction
import com.bravetro.android.utils.setClickAction
import com.bravetro.android.utils.toSpanned
import com.bravetro.android.views.ColorLineButton
import com.webroot.mobile.android.securewifi.R

import java.io.IOException
import java.util.regex.Pattern

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    val logTag = "LoginActivity"

    /**
     * Every control is wired before checkStoredLogin runs, because the stored-login path disables
     * and fills these same fields. The help text gets a link movement method so links in the
     * converted resource string respond to taps.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val helpText = findViewById<TextView>(R.id.needHelpTextView)
        helpText.movementMethod = LinkMovementMethod.getInstance()
        helpText.text = getString(R.string.need_help).toSpanned()
        helpText.setLinkTextColor(Color.BLACK)

        // An explicit showVerificationRequired extra takes precedence over any reason pending in
        // Application. Only the reason branch resets that reason to NONE, so each pending reason
        // produces its dialog once.
        if (intent.hasExtra("showVerificationRequired")) {
            showVerificationRequiredDialog()
        } else if (Application.getVerificationDialogOnLogin() != Application.VerificationDialogReason.NONE) {
            showVerificationDialog(Application.getVerificationDialogOnLogin())
            Application.setVerificationDialogOnLogin(Application.VerificationDialogReason.NONE)
        }

        val loginButton = findViewById<ColorLineButton>(R.id.loginButton)
        loginButton.setClickAction {
            validateAndLogin()
        }

        val loginCheckImageView = findViewById<ImageView>(R.id.loginCheckImageView)
        val rememberCheckBox = findViewById<CheckBox>(R.id.rememberCheckBox)
        // The image acts as a larger tap target: performClick toggles the checkbox, which in turn
        // runs the checkbox's change action below.
        loginCheckImageView.setClickAction {
            rememberCheckBox.performClick()
        }
        rememberCheckBox.setCheckedChangeAction {
            // The flag is persisted on every toggle, before any login happens. authenticateUser
            // reads the checkbox again when login succeeds.
            AppSettings.rememberMe = rememberCheckBox.isChecked
            updateRememberCheckImage()
        }
        rememberCheckBox.isChecked = AppSettings.rememberMe

        val forgotButton = findViewById<TextView>(R.id.forgotButton)
        forgotButton.setClickAction {
            Analytics.logEvent(this, "forgot_password", null)
            // onActivityResult checks this same request code and shows the verification dialog
            // only when the result is RESULT_OK.
            startActivityForResult<ForgotPasswordActivity>(verificationRequestCode)
        }

        val start7DayLinearLayout = findViewById<LinearLayout>(R.id.start7DayLinearLayout)
        // The trial row is hidden here, so the click action attached to its button only matters if
        // the container is shown again.
        start7DayLinearLayout.visibility = View.GONE

        val start7DayButton = findViewById<Button>(R.id.start7DayButton)
        // Html.fromHtml renders the markup in the string resource as styled text on the button.
        start7DayButton.text = Html.fromHtml(getString(R.string.dont_have_an_account_7_day_trial))
        start7DayButton.setClickAction {
            startActivity<ChoosePlanActivity>()
        }

        checkStoredLogin()
    }

    /**
     * Handles three cases. If remember-me is on and a session token exists, the session is
     * reactivated with the inputs locked. If a token exists without remember-me, it is discarded.
     * If there is no token, only the stored username is filled in.
     */
    private fun checkStoredLogin() {
        if (AppSettings.rememberMe && AppSettings.sessionToken != null) {
            setLoginInputsEnabled(false)
            findViewById<EditText>(R.id.emailEditText).setText(AppSettings.username)
            findViewById<EditText>(R.id.passwordEditText).setText("12345678") // Fake password
            // The location fetch starts only inside activateSession's response callback. The
            // inputs are unlocked only after that fetch reports done, so both calls finish before
            // the form is usable again.
            ApiUtils.activateSession(this, object : ResponseCallback<BaseResponse>() {
                override fun onResponse(response: Response<BaseResponse>) {
                    ApiUtils.fetchVpnLocations(this@LoginActivity, false, object : ApiUtils.DoneListener {
                        override fun onDone() {
                            setLoginInputsEnabled(true)
                            // Clears the placeholder password, so a later tap on log in cannot
                            // submit it as a real password.
                            findViewById<EditText>(R.id.passwordEditText).setText("")
                        }
                    })
                }
            })
        } else {
            // A stored token with remember-me off is dropped. The JWT is overwritten with an empty
            // value, the API session is logged out and the connection is re-established.
            if (AppSettings.sessionToken != null) {
                AppSettings.setJwt("", true)
                ApiUtils.logout(this, false)
                ConnectionUtils.reconnect(this, false, false)
            } else {
                findViewById<EditText>(R.id.emailEditText).setText(AppSettings.username)
            }
        }
    }

    /**
     * Checks the input locally and returns without any network call when a check fails. Only valid
     * input locks the form and starts explicitLogin.
     */
    private fun validateAndLogin() {
        val email = findViewById<EditText>(R.id.emailEditText).text.toString().trim()
        val password = findViewById<EditText>(R.id.passwordEditText).text.toString().trim()
        // Both values are trimmed first, so whitespace-only input counts as empty. The trimmed
        // strings are also the ones sent to the server.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            ToastDialog.create("All fields are required", null).show(fragmentManager, "webrootToast")
            return
        }

        // The lookaheads require no < or > anywhere, at least six letters or #$@!%&*? characters,
        // at least three digits, and 9 to 30 characters in total. For example, "abcdef123" passes
        // (6 letters, 3 digits, 9 chars). "abc123456" fails because it has only 3 letters.
        if (!Pattern.compile("^(?!(.*)[<>])(?=(.*[a-zA-Z#$@!%&*?]){6,})(?=(.*[0-9]){3,}).{9,30}\$").matcher(password).matches()) {
            ToastDialog.create("Password should have between 9 and 30 characters; minimum 6 alpha or special characters (except < and >); minimum 3 numeric characters.", null).show(fragmentManager, "webrootToast")
            return
        }

        setLoginInputsEnabled(false)

        // Starts the retry count at 1. The 500 branch in explicitLogin compares against 2.
        explicitLogin(email, password, 1)
    }

    private fun explicitLogin(email: String, password: String, retries: Int) {

        // Arguments in order: app version, operating system, device ids, virtual-machine flag,
        // hostname (the OS version again), then the email and password. This is the same order as
        // the debug log in implicitLogin.
        val explicitLoginRequest = ExplicitLoginRequest("1.0.3",
                getOsVersion(),
                createMidParams(),
                false,
                getOsVersion(),
                email,
                password)
        // The success lambda receives the Response wrapper for every HTTP status, so error codes
        // are dispatched by the when below. The second lambda runs only when the call itself
        // throws, for example on a connection failure.
        ApiClient.api.explicitLogin(explicitLoginRequest)
                .applySchedulers()
                .subscribe({ response ->
                    when (response.code()) {
                        200 -> {
                            val loginResponse: LoginResponse? = response.body()
                            // The body is asserted non-null on 200. accessToken is the JWT kept
                            // for the rest of the chain.
                            val jwt = loginResponse!!.accessToken
                            val rememberCheckBox = findViewById<CheckBox>(R.id.rememberCheckBox)
                            // Whether the JWT persists follows the checkbox state at the moment
                            // the response arrives.
                            AppSettings.setJwt(jwt, rememberCheckBox.isChecked)
                            // The license code is derived from this fresh token. Email and
                            // password travel on so authenticateUser can store them after success.
                            loginWithStoredInstallation(email, password,
                                    getLicenseCodeFromToken(jwt))
                        }
                        400 -> {
                            setLoginInputsEnabled(true)
                            // With no error body, a toast is shown and return@subscribe ends only
                            // this callback; the inputs were already unlocked above.
                            val errorBody = response.errorBody() ?: run {
                                Log.e(logTag, "Empty error message")
                                ToastDialog.create("Empty error message", null).show(fragmentManager, "webrootToast")
                                return@subscribe
                            }
                            val errorMessage = errorBody.string()
                            Log.e(logTag, errorMessage)
                            // The error body must be a JSON object, otherwise JSONObject throws
                            // inside the subscriber.
                            val errorJson = JSONObject(errorMessage)
                            // Expects a shape such as {"CustomerIdentifier":["text"]} and shows
                            // only the first array element. Any other type, or a missing key,
                            // falls through to "Unknown response".
                            when (val message = errorJson.opt("CustomerIdentifier")) {
                                is JSONArray -> {
                                    ToastDialog.create(message.getString(0), null).show(fragmentManager, "webrootToast")
                                }
                                else -> {
                                    Log.e(logTag, "Unknown response")
                                    ToastDialog.create("Unknown response", null).show(fragmentManager, "webrootToast")
                                }
                            }
                        }
                        401 -> {
                            setLoginInputsEnabled(true)
                            Log.e(logTag, "Username or Password is not valid")
                            // Invalid credentials open a dialog whose close action is the no-op
                            // UnauthorizedDialogClickListener.
                            MessageDialogFragment.newInstance(
                                    getString(R.string.login_failed),
                                    getString(R.string.check_your_credentials))
                                    .setCloseListener(UnauthorizedDialogClickListener)
                                    .show(fragmentManager, "showMessage")
                        }
                        403 -> { // LockedOut
                            setLoginInputsEnabled(true)
                            val errorBody = response.errorBody()
                            if (errorBody != null) {
                                val errorJson = JSONObject(errorBody.string())
                                // opt returns null when the key is absent, which skips to the
                                // generic "Unknown Error" dialog.
                                val lockedOutTimeInSeconds = errorJson.opt("lockedOutTimeInSeconds")
                                if (lockedOutTimeInSeconds != null) {
                                    // Rounds seconds up to whole minutes. 150 s gives 150/60 = 2
                                    // plus 1 for the remainder of 30, so 3 minutes; 120 s gives
                                    // exactly 2. The value must be an Int for the cast to succeed.
                                    val minutes = (lockedOutTimeInSeconds as Int) / 60 + if (lockedOutTimeInSeconds % 60 == 0) 0 else 1
                                    MessageDialogFragment.newInstance(
                                            getString(R.string.account_locked),
                                            getString(R.string.for_security_reasons_accounts, minutes))
                                            .setCloseHidden(true)
                                            .setButtonText(getString(R.string.ok))
                                            .show(fragmentManager, "showMessage")
                                    // Returning here skips the generic error dialog below.
                                    return@subscribe
                                }
                            }
                            Log.e(logTag, "Unknown Error")
                            MessageDialogFragment.newInstance("Error", "Unknown Error")
                                    .show(fragmentManager, "showMessage")
                        }
                        500 -> {
                            setLoginInputsEnabled(true)
                            if (retries < 2) {
                                // validateAndLogin passes 1, so the first 500 schedules one more
                                // attempt with 2 after 10000 ms, and a second 500 shows the toast.
                                // The inputs are unlocked during the wait.
                                Handler().postDelayed({ explicitLogin(email, password, retries + 1) }, 10000)
                            } else {
                                ToastDialog.create("Sorry, something went wrong. Please try again later.", null).show(fragmentManager, "webrootToast")
                            }
                        }
                    }
                }, {
                    // Thrown errors unlock the form and show the throwable's localized message as
                    // a toast.
                    setLoginInputsEnabled(true)
                    val message = it.localizedMessage
                    ToastDialog.create(message, null).show(fragmentManager, "webrootToast")
                })
    }

    /**
     * Suppresses the lint warning about ignoring the Disposable that subscribe returns.
     */
    @SuppressLint("CheckResult")
    private fun implicitLogin(retries: Int) {
        val applicationToken = "ApplicationTemporaryToken"
        // The value stored in the intent under the literal key name is sent in place of an email
        // and password.
        val applicationTokenHash = getIntentExtra(applicationToken)

        // These debug lines show the fields sent below, except that the device ids are logged as
        // getAndroidId while the request carries createMidParams.
        Log.d("TagX", "AppVersion 1.0.3")
        Log.d("TagX", "OperatingSystem: ${getOsVersion()}")
        Log.d("TagX", "DeviceIds: [ANDROID_ID: ${getAndroidId()}]")
        Log.d("TagX", "VirtualMachine: ${false}")
        Log.d("TagX", "Hostname: ${getOsVersion()}")

        val implicitLoginRequest = ImplicitLoginRequest("1.0.3",
                getOsVersion(),
                createMidParams(),
                false,
                getOsVersion(),
                applicationTokenHash)
        ApiClient.api.implicitLogin(implicitLoginRequest)
                .applySchedulers()
                .subscribe({ response ->
                    when (response.code()) {
                        200 -> {
                            val loginResponse: LoginResponse? = response.body()
                            val jwt = loginResponse!!.accessToken
                            val rememberCheckBox = findViewById<CheckBox>(R.id.rememberCheckBox)
                            // setJwt runs before getLicenseCodeFromStoredJwt is called on the next
                            // line. The chain then continues with empty username and password
                            // strings.
                            AppSettings.setJwt(jwt, rememberCheckBox.isChecked)
                            // Login with stored installation
                            loginWithStoredInstallation("", "", getLicenseCodeFromStoredJwt())
                        }
                        // These codes open DispatchActivity without finishing this one and without
                        // unlocking the inputs.
                        400, 401, 404 -> {
                            this@LoginActivity.startActivity<DispatchActivity>()
                        }
                        403 -> {
                            // Unlocking here also hides the loading overlay that the verification
                            // dialog's button made visible before calling implicitLogin.
                            setLoginInputsEnabled(true)
                            val errorBody = response.errorBody()
                            if (errorBody != null) {
                                val errorJson = JSONObject(errorBody.string())
                                val lockedOutTimeInSeconds = errorJson.opt("lockedOutTimeInSeconds")
                                if (lockedOutTimeInSeconds != null) {
                                    // Uses the same round-up as explicitLogin: 61 s gives 1 + 1 =
                                    // 2 minutes.
                                    val minutes = (lockedOutTimeInSeconds as Int) / 60 + if (lockedOutTimeInSeconds % 60 == 0) 0 else 1
                                    MessageDialogFragment.newInstance(
                                            getString(R.string.account_locked),
                                            getString(R.string.for_security_reasons_accounts, minutes))
                                            .setCloseHidden(true)
                                            .setButtonText(getString(R.string.ok))
                                            .show(fragmentManager, "showMessage")
                                    return@subscribe
                                }
                            }
                            // The fallback text here differs from the explicit path's "Unknown
                            // Error".
                            Log.e(logTag, "Please check email and follow the instructions")
                            MessageDialogFragment.newInstance("Error", "Please check email and follow the instructions")
                                    .show(fragmentManager, "showMessage")
                        }
                        500 -> {
                            setLoginInputsEnabled(true)
                            // Called with 1, so this allows one retry after a 10 second wait.
                            if (retries < 2) {
                                Handler().postDelayed({ implicitLogin(retries + 1) }, 10000)
                            } else {
                                ToastDialog.create("Sorry, something went wrong. Please try again later.", null).show(fragmentManager, "webrootToast")
                            }
                        }
                    }
                }, {
                    setLoginInputsEnabled(true)
                    val message = it.localizedMessage
                    ToastDialog.create(message, null).show(fragmentManager, "webrootToast")
                })
    }

    /**
     * This request code is shared by the forgot-password launch in onCreate and the check in
     * onActivityResult.
     */
    val verificationRequestCode = 1232
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The stored reason is read and then reset to NONE. If it was already NONE,
        // showVerificationDialog shows the error body variant.
        if (requestCode == verificationRequestCode && resultCode == Activity.RESULT_OK) {
            showVerificationDialog(Application.getVerificationDialogOnLogin())
            Application.setVerificationDialogOnLogin(Application.VerificationDialogReason.NONE)
        }
    }

    /**
     * An installation id cached by an earlier createInstallationAndLogin skips registration. Only
     * a null id triggers the push-token fetch.
     */
    private fun loginWithStoredInstallation(username: String, password: String, licenseCode: String) {

        val installationId = AppSettings.smdInstallationId
        if (installationId == null) {
            fetchDeviceTokenAndLogin(username, password, licenseCode)
        } else {
            authenticateUser(username, password, installationId, licenseCode)
        }
    }

    private fun fetchDeviceTokenAndLogin(username: String, password: String, licenseCode: String) {

        // InstanceID.getToken blocks, so it runs on a new thread. createInstallationAndLogin is
        // therefore also started from that thread.
        val thread = Thread(Runnable {
            val instanceId = InstanceID.getInstance(this)
            try {
                val senderId = getString(R.string.gcm_defaultSenderId)
                val deviceToken = instanceId.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null)
                createInstallationAndLogin(deviceToken, username, password, licenseCode)
            } catch (e: IOException) {
                Log.d(logTag, e.localizedMessage)
                e.printStackTrace()
                // Only IOException is caught. The UI update is posted back to the main thread with
                // runOnUiThread.
                runOnUiThread { setLoginInputsEnabled(true) }
            }
        })

        thread.start()
    }

    private fun createInstallationAndLogin(deviceToken: String, username: String, password: String, licenseCode: String) {
        // This id is sent with the installation request and is reused as the installation id when
        // the server answers 409.
        val androidId = VpnManager.getAndroidId(this)

        SaferApiClient.getInstance().createInstallation(this, androidId, deviceToken, object : Callback<InstallationResponse> {
            override fun onResponse(call: Call<InstallationResponse>, response: Response<InstallationResponse>) {
                // A 409 is treated as success, because the installation already exists. Any other
                // non-2xx code stops the chain with a centered toast.
                if (!response.isSuccessful && response.code() != 409) {
                    setLoginInputsEnabled(true)
                    val errorMessage = getString(R.string.error_creating_the_installation)
                    MiscUtils.showCenteredToast(this@LoginActivity, errorMessage)
                    Log.e(logTag, "Installation is not successful.")

                    try {
                        // Reads the error body only for logging. An IOException while reading it
                        // is logged and ignored.
                        Log.e(logTag, response.errorBody()!!.string())
                    } catch (ex: IOException) {
                        Log.e(logTag, "Exception for error string")
                    }
                    return
                }

                Log.d(logTag, "Installation is successful")
                val installationId: String = if (response.code() == 409) {
                    androidId // In the case of 409, the installationId is the same as androidId.
                } else {
                    response.body()!!.data.installationId
                }
                // Caching the id makes the next loginWithStoredInstallation go straight to
                // authenticateUser.
                AppSettings.smdInstallationId = installationId
                authenticateUser(username, password, installationId, licenseCode)
            }

            override fun onFailure(call: Call<InstallationResponse>, t: Throwable) {
                setLoginInputsEnabled(true)
                val errorMessage = getString(R.string.please_check_internet_connection)
                MiscUtils.showCenteredToast(this@LoginActivity, errorMessage)
                Log.e(logTag, errorMessage)
                Log.e(logTag, t.message.toString())
            }

        })
    }

    /**
     * Exchanges the license code and installation id for a session. On success it stores tokens,
     * VPN keys, credentials and user data, connects the VPN if needed, and unlocks the form once
     * VPN locations are fetched.
     */
    fun authenticateUser(username: String, password: String, installationId: String, licenseCode: String) {
        SaferApiClient.getInstance().loginWithLicense(licenseCode, installationId,
                object : Callback<AuthResponse> {
                    override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                        // On a non-2xx response, ApiErrorUtils turns it into a message, which is
                        // logged to analytics. The password field is cleared and nothing is
                        // stored.
                        if (!response.isSuccessful) {
                            setLoginInputsEnabled(true)
                            val errorMessage =
                                    ApiErrorUtils.handleAuthError(this@LoginActivity, response)
                            val bundle = Bundle()
                            bundle.putString("error_description", errorMessage)
                            Analytics.logEvent(this@LoginActivity, "login_error", bundle)
                            findViewById<EditText>(R.id.passwordEditText).setText("")
                            return
                        }

                        val preferences = Application.preferences
                        // The trial flag comes from the response headers and is written to shared
                        // preferences before the expiry check.
                        preferences.edit().putBoolean("trial", ApiUtils.isAccountTrial(response.headers())).apply()

                        val bundle = Bundle()
                        bundle.putString("is_account_expired", if (ApiUtils.isAccountExpired(response.headers())) "yes" else "no")
                        Analytics.logEvent(this@LoginActivity, "login", bundle)
                        // isAccountExpired is evaluated again on the same headers. The expired
                        // path returns before any token, key, username or remember-me flag is
                        // stored, and it updates UserSession with the previously stored
                        // AppSettings.username.
                        if (ApiUtils.isAccountExpired(response.headers())) {
                            Application.subscribed = true
                            UserSession.getInstance(this@LoginActivity).updateUser(this@LoginActivity, AppSettings.username)
                            ActivityLauncher.startMainActivityForResult(this@LoginActivity, true, true, false)
                            return
                        }

                        val rememberCheckBox = findViewById<CheckBox>(R.id.rememberCheckBox)
                        // Remember-me is written from the checkbox again, so the key calls below
                        // use its current value.
                        AppSettings.rememberMe = rememberCheckBox.isChecked

                        // The username is the typed email on the explicit path and an empty string
                        // on the implicit path.
                        AppSettings.username = username

                        val data = response.body()!!.data
                        // The session token is always stored with true. The VPN access and secret
                        // keys follow remember-me, and the same pair is handed to VpnManager.
                        AppSettings.setSessionToken(data.jwt.token, true)
                        AppSettings.setAccessKey(response.body()!!.data.vpn.accessKey, AppSettings.rememberMe)
                        AppSettings.setSecretKey(response.body()!!.data.vpn.secretKey, AppSettings.rememberMe)
                        VpnManager.getInstance().setUsername(response.body()!!.data.vpn.accessKey)
                        VpnManager.getInstance().setPassword(response.body()!!.data.vpn.secretKey)

                        val user = response.body()!!.data.user
                        // CredentialStore is an import alias for the SDK's UserSession class,
                        // which is separate from this app's UserSession used just below.
                        CredentialStore.setCredentials(username, password)

                        // Api calls succeeded

                        Application.subscribed = true
                        // The app's UserSession gets the username from the server response, while
                        // AppSettings.username keeps the value passed in.
                        UserSession.getInstance(this@LoginActivity).updateUser(this@LoginActivity, user.username)

                        UserSession.getInstance(this@LoginActivity).saveExpiredDate(response.headers())

                        AppSettings.setFreeTrialUsed()

                        // The VPN connection is attempted before the location list is fetched. The
                        // form unlocks only when fetchVpnLocations reports done.
                        VpnUtils.connectVpnIfInsecure(this@LoginActivity, true, "wifi-security")
                        ApiUtils.fetchVpnLocations(this@LoginActivity, true, object : ApiUtils.DoneListener {
                            override fun onDone() {
                                setLoginInputsEnabled(true)
                            }
                        })
                    }

                    override fun onFailure(call: Call<AuthResponse>, t: Throwable) {

                        setLoginInputsEnabled(true)
                        val errorMessage = getString(R.string.invalid_username_or_password_please_try_again)
                        // The toast uses the resource id directly. The string fetched above is
                        // used only for analytics and the log.
                        Toast.makeText(this@LoginActivity, R.string.invalid_username_or_password_please_try_again, Toast.LENGTH_SHORT).show()
                        val bundle = Bundle()
                        bundle.putString("error_description", errorMessage)
                        Analytics.logEvent(this@LoginActivity, "login_error", bundle)
                        Log.e(logTag, errorMessage)
                        Log.e(logTag, t.message.toString())
                    }
                })
    }

    /**
     * Toggles the busy state of the form. Disabled means the fields and button are locked, the
     * button text is blanked and the spinner and loading overlay are shown. Enabled restores the
     * button text and hides both.
     */
    fun setLoginInputsEnabled(enabled: Boolean) {
        val loginButton = findViewById<ColorLineButton>(R.id.loginButton)
        loginButton.isEnabled = enabled
        findViewById<EditText>(R.id.emailEditText).isEnabled = enabled
        findViewById<EditText>(R.id.passwordEditText).isEnabled = enabled

        Log.d(">>>>>>", "Inputs $enabled")

        // The spinner becomes INVISIBLE, keeping its space, while the overlay becomes GONE.
        findViewById<ImageView>(R.id.loginSpinner).visibility = if (enabled) View.INVISIBLE else View.VISIBLE
        findViewById<FrameLayout>(R.id.loading).visibility = if (enabled) View.GONE else View.VISIBLE
        if (!enabled) {
            loginButton.text = ""
            // The layout's spinner drawable must be an AnimationDrawable, or this cast throws.
            val loadingAnimation = findViewById<ImageView>(R.id.loginSpinner).drawable as AnimationDrawable
            loadingAnimation.start()
        } else {
            loginButton.setText(R.string.log_in)
        }
    }

    private fun updateRememberCheckImage() {
        // The image follows the persisted AppSettings.rememberMe rather than the checkbox, so it
        // is called after that value is written.
        findViewById<ImageView>(R.id.loginCheckImageView).setImageResource(if (AppSettings.rememberMe) R.drawable.login_checked else R.drawable.login_not_checked)
    }

    private fun showVerificationRequiredDialog() {
        val verificationBodyText = SpannableString(getString(R.string.verification_required_body))
        // Offsets 133 to 141 are fixed character positions in the resource text. The string must
        // be at least 141 characters long, and the underline and click spans both cover that
        // range.
        verificationBodyText.setSpan(UnderlineSpan(), 133, 141, 0)
        verificationBodyText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Opens plan selection with skipChoosingPlan set. finishAffinity then closes this
                // activity and the ones below it in the task.
                startActivity<ChoosePlanActivity>("skipChoosingPlan" to true)
                finishAffinity()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Draws the clickable range in black after the default link styling is applied.
                ds.color = Color.BLACK
            }
        }, 133, 141, 0)

        MessageDialogFragment.newInstance(
                getString(R.string.verification_required_title),
                verificationBodyText
        )
                .setCloseListener(VerificationRequiredClickListener)
                .setButtonText(getString(R.string.log_in).uppercase())
                .setButtonListener(View.OnClickListener {
                    // Only the loading overlay is shown here. implicitLogin does not call
                    // setLoginInputsEnabled(false) before its request.
                    findViewById<FrameLayout>(R.id.loading).visibility = View.VISIBLE
                    implicitLogin(1)
                })
                .show(fragmentManager, "showMessage")
    }

    /**
     * CHECK_EMAIL selects the change-password body. Any other reason, including NONE, selects the
     * error body.
     */
    private fun showVerificationDialog(reason: Application.VerificationDialogReason) {
        MessageDialogFragment.newInstance(
                getString(R.string.verification_required_title),
                getString(if (reason == Application.VerificationDialogReason.CHECK_EMAIL)
                    R.string.verification_required_change_password_body
                else
                    R.string.verification_required_change_password_error_body)
        )
                .setCloseListener(VerificationDialogClickListener)
                .show(fragmentManager, "showMessage")
    }
}
