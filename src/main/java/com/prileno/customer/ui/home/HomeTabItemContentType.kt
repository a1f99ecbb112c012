/*
 * Adapts an item-based content-type lambda to an index-based one through items[index].
 */
package com.prileno.customer.ui.home

class HomeTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override
    fun invoke(
        index: Int
    ): Any? = contentType(items.get(index))
}
