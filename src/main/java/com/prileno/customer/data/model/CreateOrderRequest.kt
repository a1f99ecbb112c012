/*
 * Describes an order to create, where only category has no default and must be passed.
 */
package com.prileno.customer.data.model

data class CreateOrderRequest(
    val retailer_id: Int? = null,
    val retailer_phone: String? = null,
    val category: String,
    val fulfillment_type: String = "delivery",
    val delivery_address: String? = null,
    val delivery_landmark: String? = null,
    val image_url: String? = null,
    val raw_text: String? = null,
    val payment_mode: String = "cash",
    val items: List<OrderItemRequest>? = null
)
