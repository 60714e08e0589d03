/*
 * Shared extension and top-level helpers for threading, UI listeners, HTTP client setup, random
 * tokens, device identity and JWT license lookup. Most hold no state; only randomString draws on
 * the file's single SecureRandom and alphabet.
 */
package com.bravetro.android.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.CompoundButton
import com.bravetro.android.AppSettings
import com.bravetro.android.network.JwtData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

private val random = SecureRandom()

/**
 * Subscription work runs on the IO pool and results arrive on the main thread, so subscribers may
 * touch views.
 */
fun <T> Observable<T>.applySchedulers(): Observable<T> {
    return subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

fun View.setClickAction(action: () -> Unit) {
    this.setOnClickListener { action() }
}

fun CompoundButton.setCheckedChangeAction(listener: (Boolean) -> Unit) {
    this.setOnCheckedChangeListener { _, checked -> listener(checked) }
}

fun Activity.getIntentExtra(name: String): String {
    return this.intent.getStringExtra(name)
}

/**
 * Every Retrofit built with this gets 30-second read and connect timeouts, basic auth and
 * request-line logging; auth is added first, so logging sees the request after the header is set.
 */
fun Retrofit.Builder.applyHttpClient(): Retrofit.Builder {
    val builder = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor("API_USER", "API_PASSWORD"))

            val logging = HttpLoggingInterceptor(NetLogger.instance)
            // Headers and bodies carry credentials and tokens, so only request lines are logged
            logging.level = HttpLoggingInterceptor.Level.BASIC

            return this.client(builder.addInterceptor(logging).build())
}

fun randomString(length: Int): String {
    val sb = StringBuilder(length)
    // Each character is drawn uniformly from the 62-symbol alphabet; length 8 gives 62^8 possible
    // strings, and length 0 returns an empty string.
    for (i in 0 until length) {
        sb.append(ALPHABET[random.nextInt(ALPHABET.length)])
    }
    return sb.toString()
}


fun Context.getAndroidId() = Settings.Secure
        .getString(this.contentResolver, Settings.Secure.ANDROID_ID)

fun getOsVersion() = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

fun Context.createMidParams() = mapOf("MID1" to getAndroidId())

fun Context.getLicenseCodeFromStoredJwt() = JwtData(AppSettings.getJwt()).getLicenseCode()

fun Context.getLicenseCodeFromToken(accessToken: String) = JwtData(accessToken).getLicenseCode()

fun String.toSpanned(): Spanned {
    // On API 24 and up, legacy mode keeps the same block spacing as the single-argument call used
    // on older versions.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }
}
