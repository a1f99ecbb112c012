package com.prileno.customer.ui.khata

/**
 * Yields null for every item, so all items share one content type.
 */
internal object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
