/*
 * Bundles phone and PIN; SerializedName fixes the JSON keys, and fcm_token may be null.
 */
package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("phone")     val phone: String,
    @SerializedName("pin")       val pin: String,
    @SerializedName("fcm_token") val fcm_token: String? = null
)
