/*
 * Returns a message together with the created order as an OrderSummaryDto.
 */
package com.prileno.customer.data.model

data class CreateOrderResponse(
    val message: String,
    val order: OrderSummaryDto
)
