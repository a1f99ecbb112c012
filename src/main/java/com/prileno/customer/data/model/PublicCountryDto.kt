/*
 * Describes one country: its code, name, flag, dial code and currency, and the minimum and maximum
 * digit counts for a phone number.
 */
package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, and the serialized keys here are camelCase, while
 * the parent response uses snake_case keys.
 */
data class PublicCountryDto (
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("flag") val flag: String? = null,
    @SerializedName("dialCode") val dialCode: String? = null,
    @SerializedName("currencyCode") val currencyCode: String? = null,
    @SerializedName("currencySymbol") val currencySymbol: String? = null,
    @SerializedName("phoneMinDigits") val phoneMinDigits: Int? = null,
    @SerializedName("phoneMaxDigits") val phoneMaxDigits: Int? = null
)
