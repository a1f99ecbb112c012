package com.prileno.customer.ui.home

/**
 * Returns null for every item. A null key leaves item identity to list position.
 */
object HomeTabNullItemKey : (Any?) -> Nothing? {
    override
    fun invoke(
        item: Any?
    ): Nothing? = null
}
