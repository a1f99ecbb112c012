/*
 * Holds a message, token, user and optional recovery code, each bound by SerializedName to its
 * JSON key.
 */
package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("message") val message: String,
    @SerializedName("token") val token: String,
    @SerializedName("recovery_code") val recovery_code: String? = null,
    @SerializedName("user") val user: UserDto
)
