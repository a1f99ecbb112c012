/*
 * Pairs a text message with the new total, held as a Double.
 */
package com.prileno.customer.data.model

data class AppendItemsResponse(
    val message: String,
    val newTotal: Double
)
