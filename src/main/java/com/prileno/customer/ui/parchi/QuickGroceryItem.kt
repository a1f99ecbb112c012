package com.prileno.customer.ui.parchi

/**
 * Quick-add grocery item with default unit, quantity and category.
 */
data class QuickGroceryItem(
    val name: String,
    val defaultUnit: String,
    val defaultQty: Double = 1.0,
    val category: String = "Grocery",
    val icon: String = ""
)
