/*
 * Wraps the full order records returned together in one list response.
 */
package com.prileno.customer.data.model

data class OrdersListResponse(val orders: List<OrderFullDto>)
