package com.prileno.customer.ui.home

/**
 * Returns null for every item, so all items share one content type.
 */
object HomeTabNullContentType : (Any?) -> Nothing? {
    override
    fun invoke(
        item: Any?
    ): Nothing? = null
}
