/*
 * Renders the hero deals spotlight as a lazy-list item and turns a tapped offer into a one-item
 * pending reorder before asking to open a new parchi for that offer's store.
 */
package com.prileno.customer.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prileno.customer.data.model.StoreOfferDto
import com.prileno.customer.ui.navigation.ParchiReorderStateHolder
import com.prileno.customer.ui.parchi.ParchiDraftItem

internal class HeroDealsSection(
    private val filteredOffers: List<StoreOfferDto>,
    private val onNavigateToNewParchi: (Int, String, String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A tap replaces the shared pending reorder items with a single draft of quantity 1.0 in
        // "pcs", priced from offer_price, before the callback runs; a null store name or category
        // falls back to "Local Store" or "Grocery".
        HeroDealsSpotlight(
            offers = filteredOffers,
            onDealTap = { offer ->
                ParchiReorderStateHolder.pendingReorderItems =
                    listOf(
                        ParchiDraftItem(
                            itemName = offer.item_name,
                            quantity = 1.0,
                            unit = "pcs",
                            priceHint = offer.offer_price.toString(),
                            unitPrice = offer.offer_price
                        )
                    )
                onNavigateToNewParchi(offer.store_id, offer.store_name ?: "Local Store", offer.store_category ?: "Grocery")
            }
        )
    }
}
