/*
 * Gson model of a user. Id, name and phone are declared non-null; every other field is nullable
 * and stays null when the JSON leaves it out.
 */
package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

/**
 * submitRegistration uses the selected role and the chosen country's values wherever role, country
 * or currency fields come back null.
 */
data class UserDto(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("address") val address: String? = null,
    @SerializedName("landmark") val landmark: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("country_code") val country_code: String? = null,
    @SerializedName("currency_code") val currency_code: String? = null,
    @SerializedName("currency_symbol") val currency_symbol: String? = null
)
