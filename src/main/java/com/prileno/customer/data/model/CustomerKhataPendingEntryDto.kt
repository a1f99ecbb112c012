/*
 * Describes one pending khata entry for a store, with its amount, transaction type and currency.
 */
package com.prileno.customer.data.model

/**
 * Only id and retailer_id have no defaults.
 */
data class CustomerKhataPendingEntryDto(
    val id: Int,
    val retailer_id: Int,
    val store_name: String? = null,
    val store_phone: String? = null,
    val currency_code: String? = null,
    val currency_symbol: String? = null,
    val amount: Double = 0.0,
    val txn_type: String = "debit",
    val note: String? = null,
    val created_at: String? = null
)
