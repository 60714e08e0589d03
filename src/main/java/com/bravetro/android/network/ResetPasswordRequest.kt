/*
 * Gson-mapped JSON body holding the email for a password reset.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ResetPasswordRequest(
        @SerializedName("email") val email: String
) : Serializable
