package com.prileno.customer.ui.categories

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAdapter(
        internal val contentType: Function1<Any?, Any?>,
        internal val items: List<*>
) : Function1<Int, Any?> {

        /**
         * The index must lie within items, or get throws. Items with equal content types can reuse
         * each other's layouts.
         */
        override fun invoke(index: Int): Any? {
            return contentType.invoke(items.get(index))
        }
}
