/*
 * Describes one requested order item; the is_ fields are Ints defaulting to 0, and brand and price
 * hint may be null.
 */
package com.prileno.customer.data.model

data class OrderItemRequest(
    val item_name: String,
    val quantity_requested: Double,
    val unit: String,
    val brand: String? = null,
    val price_hint: String? = null,
    val is_strict_brand: Int = 0,
    val is_offer_item: Int = 0,
    val unit_price: Double = 0.0
)
