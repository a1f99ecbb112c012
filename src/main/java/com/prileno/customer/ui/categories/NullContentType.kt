package com.prileno.customer.ui.categories

// Default content type for lazy list items: always null.
class NullContentType : Function1<Any?, Nothing?> {

        /**
         * Ignores the item, so every entry gets the same null content type.
         */
        override fun invoke(item: Any?): Nothing? {
            return null
        }

        companion object {
            /**
             * One shared instance is enough because it holds no state.
             */
            @JvmField
            val INSTANCE = NullContentType()
        }
}
