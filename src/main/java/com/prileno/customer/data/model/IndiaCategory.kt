package com.prileno.customer.data.model

import androidx.compose.ui.graphics.Color

/**
 * A product-based store category shown to customers.
 */
data class IndiaCategory(
    val id: String,
    val name: String,
    val icon: String,           // emoji
    val hindiTitle: String,     // Longer section title, also exposed as [subtitle]
    val tagline: String,
    val accentColor: Color,
    val popularItems: List<String>,     // Example products for this category
    /** True if items in this category require a prescription. */
    val isPrescriptionRestricted: Boolean = false,
) {
    /**
     * Computed getter, not a constructor field, so it stays out of equals, hashCode, copy and
     * toString.
     */
    val subtitle: String get() = hindiTitle
}
