/*
 * Binds one store into a no-argument callback that forwards its retailer id and store name to
 * onOpenPassbook.
 */
package com.prileno.customer.ui.khata

import com.prileno.customer.data.model.CustomerKhataStoreDto

internal class OpenPassbookAction(
    private val store: CustomerKhataStoreDto,
    private val onOpenPassbook: (retailerId: Int, storeName: String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenPassbook(store.retailer_id, store.store_name)
    }
}
