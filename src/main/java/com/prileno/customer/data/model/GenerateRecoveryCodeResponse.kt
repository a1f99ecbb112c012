/*
 * Reply holding a message and a recovery code, mapped from the JSON keys named in SerializedName.
 */
package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

data class GenerateRecoveryCodeResponse(
    @SerializedName("message") val message: String,
    @SerializedName("recovery_code") val recovery_code: String
)
