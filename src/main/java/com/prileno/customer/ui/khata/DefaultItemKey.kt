package com.prileno.customer.ui.khata

/**
 * Yields null for every item, so no item gets its own key.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
