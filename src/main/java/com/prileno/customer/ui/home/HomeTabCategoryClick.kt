/*
 * Click handler that selects a category by writing its name into shared selection state.
 */
package com.prileno.customer.ui.home

import androidx.compose.runtime.MutableState

internal class HomeTabCategoryClick(
    private val cat: HomeCategoryFilter,
    private val selectedCategory: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = cat.name
    }
}
