package com.prileno.customer.ui.categories

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index.
class `CategoriesTabContentKt$CategoriesTabContent$lambda$23$lambda$22$$inlined$items$default$2`(
        internal val key: Function1<Any?, Any?>,
        internal val items: List<*>
) : Lambda<Any?>(1), Function1<Int, Any?> {

        /**
         * The index must lie within items, or get throws. Compose expects the returned keys to be
         * unique.
         */
        override fun invoke(index: Int): Any? {
            return key.invoke(items.get(index))
        }
}
