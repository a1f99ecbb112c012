/*
 * Holds a due total and store count for one currency.
 */
package com.prileno.customer.data.model

data class CustomerKhataCurrencyDueDto(
    val currency_code: String,
    val currency_symbol: String,
    val total: Double = 0.0,
    val store_count: Int = 0,
)
