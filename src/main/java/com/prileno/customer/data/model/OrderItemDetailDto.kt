/*
 * Carries one order item as listed in OrderDetailResponse, pairing the requested quantity with the
 * nullable packed quantity and any substitute's name, price and status.
 */
package com.prileno.customer.data.model

data class OrderItemDetailDto(
    val id: Int,
    val order_id: Int,
    val item_name: String,
    val quantity_requested: Double,
    val quantity_packed: Double? = null,
    val unit: String,
    val brand: String? = null,
    val price_hint: String? = null,
    val unit_price: Double = 0.0,
    val is_available: Int = 1,
    val substitute_name: String? = null,
    val substitute_price: Double = 0.0,
    val substitute_status: String = "none"
)
