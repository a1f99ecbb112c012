/*
 * Holds the public app configuration: a default country code and country, the supported countries
 * and support details.
 */
package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, and each SerializedName key matches its property
 * name, so a missing key leaves that field null.
 */
data class PublicAppConfigResponse (
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("default_country_code") val default_country_code: String? = null,
    @SerializedName("default_country") val default_country: PublicCountryDto? = null,
    @SerializedName("supported_countries") val supported_countries: List<PublicCountryDto>? = null,
    @SerializedName("support") val support: PublicSupportDto? = null
)
