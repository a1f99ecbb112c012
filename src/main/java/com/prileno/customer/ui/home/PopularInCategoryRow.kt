/*
 * Renders, as one lazy-list item, a labelled horizontal strip of the selected category's popular
 * items, each drawn by PopularItemChipRow. The category and navigation callback are fixed at
 * construction and handed unchanged to every chip, so the row itself attaches no tap handling.
 */
package com.prileno.customer.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.model.IndiaCategory
import com.prileno.customer.ui.theme.slate300

/**
 * The callback takes a store id, store name and store category, in the order HeroDealsSection
 * passes them.
 */
internal class PopularInCategoryRow(
    private val selectedIndiaCategory: IndiaCategory,
    private val onNavigateToNewParchi: (Int, String, String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.padding(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(selectedIndiaCategory.icon, fontSize = 13.sp)
                Spacer(Modifier.width(6.dp))
                // The category's name is interpolated, so a category named Snacks reads "Popular
                // in Snacks — tap to start a list".
                Text("Popular in ${selectedIndiaCategory.name} — tap to start a list", color = slate300, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(8.dp))
            // This scrolls horizontally inside the parent list's item; an empty popularItems list
            // shows no chips, but the header and spacer still appear.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val popularItems = selectedIndiaCategory.popularItems
                items(popularItems) {
                    PopularItemChipRow(it, selectedIndiaCategory, onNavigateToNewParchi)
                }
            }
        }
    }
}
