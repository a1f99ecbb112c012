/*
 * Turns a per-item content-type function into a lookup by list index over a fixed item list.
 */
package com.prileno.customer.ui.tracking

private class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
