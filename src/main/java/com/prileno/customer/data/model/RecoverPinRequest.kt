package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

/** PIN reset by the 16-digit recovery (master) key. */
data class RecoverPinRequest(
    @SerializedName("phone") val phone: String,
    @SerializedName("recovery_code") val recoveryCode: String,
    @SerializedName("new_pin") val newPin: String,
    @SerializedName("confirm_pin") val confirmPin: String
)
