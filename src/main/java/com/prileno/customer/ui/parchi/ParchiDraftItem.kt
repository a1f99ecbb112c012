package com.prileno.customer.ui.parchi

import java.util.UUID

/**
 * Draft item used during Parchi building.
 * [id] defaults to a random UUID.
 */
data class ParchiDraftItem(
    val id: String = UUID.randomUUID().toString(),
    val itemName: String = "",
    val quantity: Double = 1.0,
    val unit: String = "kg",
    val brand: String = "",
    val priceHint: String = "",
    val isStrictBrand: Boolean = false,
    /** Unit price; defaults to 0.0. */
    val unitPrice: Double = 0.0
)
