/*
 * Keeps the checkout being built in shared mutable fields and mirrors them through
 * CheckoutDraftStore. save writes all seven fields as one Draft; load copies a stored draft back;
 * restoreIfEmpty reads the store only when no items are in memory; clear resets the defaults and
 * deletes the stored draft.
 */
package com.prileno.customer.ui.navigation

import com.prileno.customer.data.model.OrderItemRequest
import com.prileno.customer.utils.CheckoutDraftStore

/**
 * In-memory checkout state, saved to and restored from [CheckoutDraftStore].
 */
object CheckoutStateHolder {
    var retailerId: Int? = null
    var retailerPhone: String? = null
    var storeName: String = "Local Store"
    var category: String = "Grocery"
    var items: List<OrderItemRequest> = emptyList()
    /** Raw parchi text — optional. */
    var rawText: String? = null
    /** Country code of the specific store. */
    var storeCountryCode: String? = null

    fun save() {
        CheckoutDraftStore.save(
            CheckoutDraftStore.Draft(
                retailerId = retailerId,
                retailerPhone = retailerPhone,
                storeName = storeName,
                category = category,
                items = items,
                rawText = rawText,
                storeCountryCode = storeCountryCode
            )
        )
    }

    fun load(): Boolean {
        val draft = CheckoutDraftStore.load() ?: return false
        retailerId = draft.retailerId
        retailerPhone = draft.retailerPhone
        storeName = draft.storeName
        category = draft.category
        items = draft.items
        rawText = draft.rawText
        storeCountryCode = draft.storeCountryCode
        // The fields are already overwritten when a restored draft has no items, yet the result is
        // false in that case.
        return items.isNotEmpty()
    }

    /**
     * In-memory items win here: the stored draft is not read and the result is false.
     */
    fun restoreIfEmpty(): Boolean =
        if (items.isNotEmpty()) false else load()

    fun clear() {
        retailerId = null
        retailerPhone = null
        storeName = "Local Store"
        category = "Grocery"
        items = emptyList()
        rawText = null
        storeCountryCode = null
        CheckoutDraftStore.clear()
    }
}
