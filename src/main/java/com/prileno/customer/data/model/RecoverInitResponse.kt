package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

/**
 * The three security questions saved at registration, and whether a 16-digit recovery key exists.
 */
data class RecoverInitResponse(
    @SerializedName("q1") val q1: String? = null,
    @SerializedName("q2") val q2: String? = null,
    @SerializedName("q3") val q3: String? = null,
    @SerializedName("has_recovery_code") val hasRecoveryCode: Boolean? = null
)
