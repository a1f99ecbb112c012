package com.prileno.customer.ui.categories

// Maps a list index to the key of the item at that index.
class ItemKeyAdapter(
        internal val key: Function1<Any?, Any?>,
        internal val items: List<*>
) : Function1<Int, Any?> {

        /**
         * The index must lie within items, or get throws. Compose expects the returned keys to be
         * unique.
         */
        override fun invoke(index: Int): Any? {
            return key.invoke(items.get(index))
        }
}
