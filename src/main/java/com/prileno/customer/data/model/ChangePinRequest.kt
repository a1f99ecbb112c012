/*
 * Pairs current and new PIN strings, each bound to an explicit JSON key.
 */
package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

data class ChangePinRequest(
    @SerializedName("current_pin") val current_pin: String,
    @SerializedName("new_pin") val new_pin: String
)
