/*
 * Turns an item-based content-type function into an index-based one over items.
 */
package com.prileno.customer.ui.khata

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException from List.get.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
