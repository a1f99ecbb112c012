/*
 * Gson shape of the public support contact details: every field is optional and stays null when
 * the JSON leaves it out.
 */
package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

data class PublicSupportDto(
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("dial_code") val dial_code: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("whatsapp") val whatsapp: String? = null,
    @SerializedName("web_base") val web_base: String? = null
)
