/*
 * Composables that draw the Categories tab's lazy-list rows: the location banner, category chips,
 * the selected category's heading and list button, section titles, store rows and the closing
 * hint. They share two MutableState holders from the caller, the selected category and the
 * location-filter flag. Chips write the category, and the other rows read it during composition,
 * so they recompose when it changes. The category button reports through onNavigateToNewParchi,
 * and store rows pass that callback on to StoreClickAction.
 */
package com.prileno.customer.ui.categories

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.model.IndiaCategory
import com.prileno.customer.data.model.IndiaStoreCategories
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.ui.home.LoadingStoresItem
import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.indigoLight
import com.prileno.customer.ui.theme.indigoPrimary
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate900

// The Categories tab's list items, as CategoriesTabContent calls them.

@Composable
internal fun LocationFilterBanner(isLocationFiltered: Boolean) {
    // The banner only mirrors the flag. When it is true, the 10 km text shows in green; otherwise
    // the all-stores text shows in grey.
    Text(
        if (isLocationFiltered) "📍 Stores within 10 km of you" else "📍 All online stores (location off)",
        modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp),
        color = if (isLocationFiltered) emeraldSuccess else slate400,
        fontSize = 12.sp
    )
}

@Composable
internal fun CategoryChips(selectedCategory: MutableState<IndiaCategory>) {
    // Chips follow the order of IndiaStoreCategories.ALL. A chip counts as selected when it equals
    // the state's value, so only that chip is filled.
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(IndiaStoreCategories.ALL) { cat ->
            val isSelected = selectedCategory.value == cat
            // A click writes the category into the shared state, which recomposes every row that
            // reads it.
            Surface(
                onClick = { selectedCategory.value = cat },
                shape = RoundedCornerShape(20.dp),
                color = if (isSelected) indigoPrimary else slate900,
                border = BorderStroke(1.dp, if (isSelected) indigoLight else cardBorderDark)
            ) {
                Text("${cat.icon} ${cat.name}", modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp), color = slate100, fontSize = 12.sp)
            }
        }
    }
}

/** The category's title and tagline, and a list for any shop in it. */
@Composable
internal fun CategoryActions(
    selectedCategory: MutableState<IndiaCategory>,
    onNavigateToNewParchi: (Int, String, String) -> Unit
) {
    // Reading the state here makes this block recompose whenever the category changes.
    val cat = selectedCategory.value
    Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text("${cat.icon} ${cat.subtitle}", color = slate100, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(cat.tagline, color = slate400, fontSize = 12.sp)
        // The button sends store id 0 and the name "Quick list", the same values as
        // EmptyStoresMessage's button, with the category read at composition.
        Button(
            onClick = { onNavigateToNewParchi(0, "Quick list", cat.name) },
            colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary)
        ) { Text("Write a ${cat.name} list") }
    }
}

@Composable
internal fun CategoryFooter(selectedCategory: MutableState<IndiaCategory>, isLocationFiltered: MutableState<Boolean>) {
    // The suffix is added only while the filter is on. For example, a category named Dairy gives
    // "Dairy stores near you", or "Dairy stores" otherwise.
    Text(
        "${selectedCategory.value.name} stores" + if (isLocationFiltered.value) " near you" else "",
        modifier = Modifier.padding(start = 20.dp, top = 10.dp, bottom = 4.dp),
        color = slate100, fontSize = 14.sp, fontWeight = FontWeight.Bold
    )
}

/**
 * This delegates to the home screen's LoadingStoresItem, so both tabs show the same loading row.
 */
@Composable
internal fun LoadingStoresIndicator() = LoadingStoresItem()

@Composable
internal fun StoreRow(
    store: StoreDto,
    onNavigateToNewParchi: (Int, String, String) -> Unit,
    selectedCategory: MutableState<IndiaCategory>
) {
    // The click handler is StoreClickAction, built from the callback, this store and the category
    // state. Because clickable comes before padding, the padded area also takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = StoreClickAction(onNavigateToNewParchi, store, selectedCategory))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) takes the width left after the distance text, which keeps the distance at the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(store.name, color = slate100, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Landmark shows first, then address, then "Nearby Market" when both are null.
            Text(store.landmark ?: store.address ?: "Nearby Market", color = slate400, fontSize = 11.sp)
        }
        // Distance appears only when the store has one; for example, 2.5 shows as "2.5 km".
        store.distance_km?.let { Text("$it km", color = indigoLight, fontSize = 11.sp) }
    }
}

@Composable
internal fun StoresFooter() {
    // A closing hint for unlisted stores; it has no action of its own.
    Text(
        "Don't see your store? Write your list and send it by the store's mobile number.",
        modifier = Modifier.padding(20.dp),
        color = slate400,
        fontSize = 11.sp
    )
}
