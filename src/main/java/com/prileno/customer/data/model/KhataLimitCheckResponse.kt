/*
 * Holds the net balance, the maximum credit limit, a lock flag and a message.
 */
package com.prileno.customer.data.model

data class KhataLimitCheckResponse(
    val net_balance: Double,
    val max_credit_limit: Double,
    val is_locked: Boolean,
    val message: String
)
