/*
 * Holds only a list of OrderItemRequest entries, carried as one payload.
 */
package com.prileno.customer.data.model

data class AppendItemsRequest(val items: List<OrderItemRequest>)
