package com.prileno.customer.ui.categories

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: always null.
class `CategoriesTabContentKt$CategoriesTabContent$lambda$23$lambda$22$$inlined$items$default$1` : Lambda<Void?>(1), Function1<Any?, Void?> {

        /**
         * Ignores the item, so every entry gets the same null content type.
         */
        override fun invoke(item: Any?): Void? {
            return null
        }

        companion object {
            /**
             * One shared instance is enough because it holds no state.
             */
            @JvmField
            val INSTANCE = `CategoriesTabContentKt$CategoriesTabContent$lambda$23$lambda$22$$inlined$items$default$1`()
        }
}
