/*
 * Item edit payload where every field is optional and defaults to null.
 */
package com.prileno.customer.data.model

data class CustomerUpdateItemRequest(
    val quantity_requested: Double? = null,
    val item_name: String? = null,
    val brand: String? = null,
    val unit: String? = null
)
