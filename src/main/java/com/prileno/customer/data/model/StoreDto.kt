/*
 * Holds one store's details with snake_case property names; only id, name and phone are required.
 */
package com.prileno.customer.data.model

/**
 * Every other field has a default: is_online is an Int flag set to 1, and lat, lng and distance_km
 * stay null when absent.
 */
data class StoreDto(
    val id: Int,
    val name: String,
    val phone: String,
    val category: String? = "Grocery",
    val upi_vpa: String? = null,
    val address: String? = null,
    val landmark: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val is_online: Int = 1,
    val opening_time: String? = null,
    val closing_time: String? = null,
    val completed_orders_count: Int = 0,
    val distance_km: Double? = null,
    val created_at: String? = null,
    val profile_image_url: String? = null,
    val country_code: String? = null
)
