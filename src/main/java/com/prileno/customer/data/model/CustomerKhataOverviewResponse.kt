/*
 * Carries a khata summary: the total due with its currency, per-currency dues, store rows and
 * entries awaiting action.
 */
package com.prileno.customer.data.model

/**
 * Every property has a default, so absent lists stay empty instead of null.
 */
data class CustomerKhataOverviewResponse(
    val total_market_due: Double? = null,
    val mixed_currency: Boolean = false,
    val currency_code: String? = null,
    val currency_symbol: String? = null,
    val dues_by_currency: List<CustomerKhataCurrencyDueDto> = emptyList(),
    val store_count: Int = 0,
    val pending_actions_count: Int = 0,
    val stores: List<CustomerKhataStoreDto> = emptyList(),
    val pending_entries: List<CustomerKhataPendingEntryDto> = emptyList()
)
