package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

/**
 * phone is the local number without the dial code, as in LoginRequest; q1..q3 are the chosen
 * security questions and a1..a3 their answers.
 */
data class RegisterRequest(
    @SerializedName("name") val name: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("pin") val pin: String,
    @SerializedName("address") val address: String? = null,
    @SerializedName("landmark") val landmark: String,
    @SerializedName("role") val role: String = "customer",
    @SerializedName("country_code") val country_code: String,
    @SerializedName("q1") val q1: String,
    @SerializedName("a1") val a1: String,
    @SerializedName("q2") val q2: String,
    @SerializedName("a2") val a2: String,
    @SerializedName("q3") val q3: String,
    @SerializedName("a3") val a3: String
)
