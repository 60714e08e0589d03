/*
 * Adds a basic Authorization header, built from the given user and password, to every outgoing
 * request except password-reset requests, which pass through unchanged.
 */
package com.bravetro.android.utils

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(user: String, password: String) : Interceptor {
    /**
     * Encoded once at construction, so each intercepted request reuses the same header value.
     */
    private val authHeader: String

    init {
        authHeader = Credentials.basic(user, password)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Password reset requests are sent without basic auth
        if (chain.request().url().toString().contains("/api/account/requests/password", ignoreCase = true)) {
            return chain.proceed(request)
        }
        val authenticatedRequest = request.newBuilder()
                .header("Authorization", authHeader).build()
        return chain.proceed(authenticatedRequest)
    }
}
