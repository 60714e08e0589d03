package com.bravetro.android

import com.velrolio.sdk.smb.response.ConfigResponse
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Session and account settings, kept in Application.preferences. The session values (JWT,
 * session token, VPN access and secret keys) are held in memory; their setters write them to
 * preferences only when asked to persist, so they survive a restart only then. Config and the last
 * private deploy time live in memory only.
 */
object AppSettings {
    private const val KEY_REMEMBER_ME = "remember_me"
    private const val KEY_USERNAME = "username"
    private const val KEY_SMD_INSTALLATION_ID = "smd_installation_id"
    private const val KEY_FIRST_LAUNCH = "first_launch"
    private const val KEY_PURCHASE_DATE = "purchase_date"
    private const val KEY_FREE_TRIAL_USED = "free_trial_used"

    private val jwtValue = SessionValue("jwt")
    private val sessionTokenValue = SessionValue("session_token")
    private val accessKeyValue = SessionValue("access_key")
    private val secretKeyValue = SessionValue("secret_key")

    private var lastPrivateDeploy: Date? = null

    /**
     * One session value. It is read from preferences on first use; a value set without persist
     * also removes any stored copy, so an older value cannot come back after a restart.
     */
    private class SessionValue(private val key: String) {
        private var loaded = false
        private var value: String? = null

        fun get(): String? {
            if (!loaded) {
                value = Application.preferences.getString(key, null)
                loaded = true
            }
            return value
        }

        fun set(newValue: String?, persist: Boolean) {
            value = newValue
            loaded = true
            val editor = Application.preferences.edit()
            if (persist && newValue != null) {
                editor.putString(key, newValue)
            } else {
                editor.remove(key)
            }
            editor.apply()
        }
    }

    @JvmStatic
    @get:JvmName("isRememberMe")
    var rememberMe: Boolean
        get() = Application.preferences.getBoolean(KEY_REMEMBER_ME, false)
        set(value) = Application.preferences.edit().putBoolean(KEY_REMEMBER_ME, value).apply()

    @JvmStatic
    var username: String?
        get() = Application.preferences.getString(KEY_USERNAME, "")
        set(value) = Application.preferences.edit().putString(KEY_USERNAME, value).apply()

    @JvmStatic
    var smdInstallationId: String?
        get() = Application.preferences.getString(KEY_SMD_INSTALLATION_ID, null)
        set(value) = Application.preferences.edit().putString(KEY_SMD_INSTALLATION_ID, value).apply()

    /**
     * True until the first launch has been handled; a launch that is backed out of sets it again.
     */
    @JvmStatic
    @get:JvmName("isFirstLaunch")
    var firstLaunch: Boolean
        get() = Application.preferences.getBoolean(KEY_FIRST_LAUNCH, true)
        set(value) = Application.preferences.edit().putBoolean(KEY_FIRST_LAUNCH, value).apply()

    /**
     * Epoch milliseconds of the last purchase; 0 when none is stored.
     */
    @JvmStatic
    var purchaseDate: Long
        get() = Application.preferences.getLong(KEY_PURCHASE_DATE, 0L)
        set(value) = Application.preferences.edit().putLong(KEY_PURCHASE_DATE, value).apply()

    @JvmStatic
    var config: ConfigResponse.Data.Config? = null

    @JvmStatic
    val sessionToken: String?
        get() = sessionTokenValue.get()

    @JvmStatic
    fun setSessionToken(token: String?, persist: Boolean) = sessionTokenValue.set(token, persist)

    /**
     * The Authorization token of the VPN API, the same one the session check sends.
     */
    @JvmStatic
    fun getAuthToken(): String? = sessionToken

    /**
     * Empty when no JWT is stored, the same value the callers store to clear it.
     */
    @JvmStatic
    fun getJwt(): String = jwtValue.get() ?: ""

    @JvmStatic
    fun setJwt(jwt: String?, persist: Boolean) = jwtValue.set(jwt, persist)

    @JvmStatic
    fun getAccessKey(): String? = accessKeyValue.get()

    @JvmStatic
    fun setAccessKey(accessKey: String?, persist: Boolean) = accessKeyValue.set(accessKey, persist)

    @JvmStatic
    fun getSecretKey(): String? = secretKeyValue.get()

    @JvmStatic
    fun setSecretKey(secretKey: String?, persist: Boolean) = secretKeyValue.set(secretKey, persist)

    @JvmStatic
    fun setFreeTrialUsed() {
        Application.preferences.edit().putBoolean(KEY_FREE_TRIAL_USED, true).apply()
    }

    /**
     * Takes the raw X-SVPNAPI-Last-Deploy-At header. "none", a missing header or a value that does
     * not parse clears the stored time. Read in the device's time zone, as ApiUtils.isDeployNewer
     * reads the header it compares with.
     */
    @JvmStatic
    fun setLastPrivateDeploy(lastDeployAt: String?) {
        if (lastDeployAt == null || "none" == lastDeployAt) {
            lastPrivateDeploy = null
            return
        }
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        lastPrivateDeploy = try {
            format.parse(lastDeployAt)
        } catch (e: ParseException) {
            null
        }
    }

    @JvmStatic
    fun getLastPrivateDeploy(): Date? = lastPrivateDeploy
}
