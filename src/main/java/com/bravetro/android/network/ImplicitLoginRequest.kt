/*
 * Login request body that carries the device description with an application token instead of an
 * email and password; Gson writes appTempToken under the ApplicationToken key.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ImplicitLoginRequest(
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
        @SerializedName("ApplicationToken")
        val appTempToken: String) : Serializable
