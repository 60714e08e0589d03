/*
 * Mirrors a JSON body whose "error" object carries a numeric code and a message, parsed by Gson.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RegisterResponse(@SerializedName("error") val error: Error) : Serializable {

    inner class Error(
            @SerializedName("code") val code: Int,
            @SerializedName("message") val message: String
    ) : Serializable

}
