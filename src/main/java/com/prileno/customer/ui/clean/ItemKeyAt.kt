package com.prileno.customer.ui.clean

/** Maps a list index to the key of the item at that index. */
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Index must lie within items. The key function receives the element, not the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
