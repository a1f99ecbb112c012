package com.prileno.customer.data.model

/**
 * amount, txn_type and status fall back to defaults when omitted. Every property has a default, so
 * Gson builds it through the no-arg constructor and keeps them.
 */
data class CustomerKhataEntryDto(
    val id: Int = 0,
    val amount: Double = 0.0,
    val txn_type: String = "debit",
    val type: String? = null,
    val note: String? = null,
    val status: String? = "confirmed",
    val proof_code: String? = null,
    val initiated_by: String? = null,
    val resolved_at: String? = null,
    val created_at: String? = null,
    val is_acknowledged: Int? = 0
)
