/*
 * Wraps a list of StoreDto entries under stores, declared as non-null.
 */
package com.prileno.customer.data.model

data class StoresResponse(
    val stores: List<StoreDto>
)
