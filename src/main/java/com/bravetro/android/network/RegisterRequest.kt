/*
 * Registration body that Gson maps to snake_case keys, sending the purchase token as order_token;
 * merchant defaults to a fixed store value when the caller omits it.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RegisterRequest(
        @SerializedName("order_token")
        val purchaseToken: String,
        @SerializedName("application_temporary_token")
        val appToken: String,
        @SerializedName("email")
        val email: String,
        @SerializedName("password")
        val password: String,
        @SerializedName("merchant_product_id")
        val subscriptionId: String,
        @SerializedName("merchant_id")
        val merchant: String = "google_store") : Serializable
