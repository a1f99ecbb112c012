/*
 * Every field is nullable and defaults to null, so absent values stay null.
 */
package com.prileno.customer.data.model

data class KhataRespondResponse(val message: String? = null, val net_balance: Double? = null, val error: String? = null)
