/*
 * Sends OkHttp logging interceptor output to Android's debug log under the NET tag, through one
 * shared instance.
 */
package com.bravetro.android.utils

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor

class NetLogger private constructor() : HttpLoggingInterceptor.Logger {

    override fun log(message: String?) {
        Log.d("NET", message)
    }

    companion object {
        val instance = NetLogger()
    }

}
