/*
 * Login request body that carries the same device description as the other requests plus an email
 * and password; Gson sends the email under the CustomerIdentifier key set by the annotation.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ExplicitLoginRequest(
        @SerializedName("AppVersion")
        val appVersion: String,
        @SerializedName("OperatingSystem")
        val os: String,
        @SerializedName("DeviceIds")
        val deviceIds: Map<String, String>,
        @SerializedName("VirtualMachine")
        val isVirtual: Boolean,
        @SerializedName("Hostname")
        val hostname: String,
        @SerializedName("CustomerIdentifier")
        val email: String,
        @SerializedName("Password")
        val password: String) : Serializable
