package com.prileno.customer.data.model

/**
 * Snake_case property names double as JSON keys; entries defaults to an empty list when omitted.
 * Every property has a default, so Gson builds it through the no-arg constructor and keeps them.
 */
data class CustomerStorePassbookResponse(
    val retailer_id: Int = 0,
    val store_name: String? = null,
    val store_phone: String? = null,
    val store_category: String? = null,
    val store_upi: String? = null,
    val currency_code: String? = null,
    val currency_symbol: String? = null,
    val country_code: String? = null,
    val net_balance: Double = 0.0,
    val credit_limit: Double = 1000.0,
    val entries: List<CustomerKhataEntryDto> = emptyList()
)
