/*
 * Summary of one store's khata for a customer: net balance against credit limit, pending action
 * count and last transaction date.
 */
package com.prileno.customer.data.model

data class CustomerKhataStoreDto(
    val retailer_id: Int,
    val store_name: String,
    val store_phone: String? = null,
    val store_category: String? = null,
    val currency_code: String? = null,
    val currency_symbol: String? = null,
    val net_balance: Double = 0.0,
    val credit_limit: Double = 1000.0,
    val pending_actions_count: Int = 0,
    val last_txn_date: String? = null
)
