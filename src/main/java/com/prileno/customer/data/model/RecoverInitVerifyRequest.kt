package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

/** PIN reset by the answers to the security questions that recover-pin/init returned. */
data class RecoverInitVerifyRequest(
    @SerializedName("phone") val phone: String,
    @SerializedName("answer1") val answer1: String,
    @SerializedName("answer2") val answer2: String,
    @SerializedName("answer3") val answer3: String,
    @SerializedName("new_pin") val newPin: String,
    @SerializedName("confirm_pin") val confirmPin: String
)
