/*
 * General reply with a message and an optional token that defaults to null.
 */
package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

data class GenericResponse(
    @SerializedName("message") val message: String,
    @SerializedName("token") val token: String? = null
)
