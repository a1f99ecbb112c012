/*
 * Labels the shop list from the selected category, location readiness and the already filtered
 * list, and adds that list's size to every label.
 */
package com.prileno.customer.ui.clean

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.model.StoreDto

/** Header above the shop list showing the list kind and the number of shops. */
private class ResultCountHeader(
    private val filtered: List<StoreDto>,
    private val selectedCategory: MutableState<String>,
    private val locationReady: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The checks run in order: Favorites, then any category other than All. Under All, Nearby
        // shows only when location is ready and at least one store has a distance, so five
        // filtered stores with no distance_km read Shops · 5.
        Text(
            text = if (selectedCategory.value == "Favorites") "Favorites · ${filtered.size}"
            else if (selectedCategory.value != "All") "${selectedCategory.value} · ${filtered.size}"
            else if (locationReady.value && filtered.any { it.distance_km != null }) "Nearby · ${filtered.size}"
            else "Shops · ${filtered.size}",
            color = SoftInk.copy(alpha = 0.55f),
            fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 4.dp)
        )
    }
}
