package com.prileno.customer.ui.parchi

/**
 * Quick-add grocery item with default unit, quantity and category.
 */
data class QuickGroceryItem(
    val name: String,
    val defaultUnit: String,
    val defaultQty: Double = 1.0,
    val category: String = "Grocery",
    val icon: String = "",
    /** Price per unit; 0 when the store gave none. */
    val price: Double = 0.0
) {
    /** The per-unit suffix shown after the price, e.g. "/kg". */
    val unit: String get() = "/$defaultUnit"
}
