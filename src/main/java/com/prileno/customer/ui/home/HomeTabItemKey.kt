/*
 * Adapts an item-based key lambda to an index-based one through items[index].
 */
package com.prileno.customer.ui.home

class HomeTabItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override
    fun invoke(
        index: Int
    ): Any? = key(items.get(index))
}
