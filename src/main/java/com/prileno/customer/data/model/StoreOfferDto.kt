/*
 * Describes a store's offer on one item at offer_price, tied to its store by store_id.
 */
package com.prileno.customer.data.model

/**
 * is_active is an Int flag, and store_name and store_category are optional.
 */
data class StoreOfferDto(
    val id: Int,
    val store_id: Int,
    val title: String,
    val description: String? = null,
    val banner_url: String? = null,
    val discount_tag: String? = null,
    val item_name: String,
    val offer_price: Double,
    val is_active: Int,
    val store_name: String? = null,
    val store_category: String? = null
)
