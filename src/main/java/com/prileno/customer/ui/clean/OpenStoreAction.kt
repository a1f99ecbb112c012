/*
 * Binds one store to the open callback so the click handler needs no arguments.
 */
package com.prileno.customer.ui.clean

import com.prileno.customer.data.model.StoreDto

/** Opens the given store. */
private class OpenStoreAction(
    private val onOpenStore: (StoreDto) -> Unit,
    private val store: StoreDto,
) : () -> Unit {
    override fun invoke() = onOpenStore(store)
}
