/*
 * Carries profile fields to update, each given its JSON key through Gson's SerializedName.
 */
package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a caller can set only the fields it changes.
 */
data class UpdateProfileRequest(
    @SerializedName("name") val name: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("landmark") val landmark: String? = null,
    @SerializedName("fcm_token") val fcm_token: String? = null,
    @SerializedName("profile_image_url") val profile_image_url: String? = null
)
