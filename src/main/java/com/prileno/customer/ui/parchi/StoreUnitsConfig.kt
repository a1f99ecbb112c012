package com.prileno.customer.ui.parchi

/**
 * Unit preferences for a store category.
 */
data class StoreUnitsConfig(
    /** Primary unit options. */
    val primaryUnits: List<String>,
    /** Secondary unit options. */
    val secondaryUnits: List<String>
)
