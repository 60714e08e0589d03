/*
 * Request body whose properties Gson serializes under the SerializedName keys; the device fields
 * match the login requests, with a JWT in place of login credentials.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ChangePasswordRequest(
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
        @SerializedName("JWT")
        val jwt: String) : Serializable
