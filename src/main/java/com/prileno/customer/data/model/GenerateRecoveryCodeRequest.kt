package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

// Customer Auth
data class GenerateRecoveryCodeRequest(
    @SerializedName("pin") val pin: String
)
