/*
 * Bundles one store with the navigation callback as a no-argument click action.
 */
package com.prileno.customer.ui.categories

import androidx.compose.runtime.MutableState

import com.prileno.customer.data.model.IndiaCategory
import com.prileno.customer.data.model.StoreDto

internal class StoreClickAction(
        private val onNavigateToNewParchi: (storeId: Int, storeName: String, category: String) -> Unit,
        private val store: StoreDto,
        private val selectedCategory: MutableState<IndiaCategory>
) : Function0<Unit> {
        override fun invoke() {
            // When the store has no category, this falls back to the currently selected category's
            // name.
            onNavigateToNewParchi(store.id, store.name, store.category ?: selectedCategory.value.name)
        }
}
