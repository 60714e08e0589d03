/*
 * Keeps an encoded JWT and decodes it only on first access to body; getLicenseCode throws when its
 * claim is missing.
 */
package com.bravetro.android.network

import com.auth0.android.jwt.JWT
import java.io.Serializable

data class JwtData(val encodedBody: String) : Serializable {
    val body: JWT by lazy { JWT(encodedBody)}

    fun getLicenseCode(): String {
        return body.getClaim("SecureWifiId").asString()!!
    }
}
