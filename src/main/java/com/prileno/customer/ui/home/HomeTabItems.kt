package com.prileno.customer.ui.home

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.IndiaCategory
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.data.model.StoreOfferDto
import com.prileno.customer.ui.clean.ToggleFavoriteAction
import com.prileno.customer.ui.navigation.ParchiReorderStateHolder
import com.prileno.customer.ui.parchi.ParchiDraftItem
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.indigoLight
import com.prileno.customer.ui.theme.indigoPrimary
import com.prileno.customer.ui.theme.roseError
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate300
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate800
import com.prileno.customer.ui.theme.slate900
import com.prileno.customer.utils.CurrencyHelper
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.CoroutineScope

// The home tab's list items, as HomeTabContent calls them, joined to the pieces cut from it.

@Composable
internal fun LazyItemScope.HomeTabHeader(
    sessionManager: SessionManager,
    isLocationFiltered: MutableState<Boolean>,
    context: Context,
    coroutineScope: CoroutineScope,
    onNavigateToNewParchi: (Int, String, String) -> Unit,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    stores: MutableState<List<StoreDto>>,
    offers: MutableState<List<StoreOfferDto>>
) = HomeTabItemContent(sessionManager, isLocationFiltered, context, coroutineScope, onNavigateToNewParchi, isLoading, errorMsg, stores, offers)(this)

/** The header card's body: the address, whether stores are limited to 10 km, a QR scan and a refresh. */
@Composable
internal fun HomeTabSurfaceContent(
    fullAddressText: String,
    isLocationFiltered: MutableState<Boolean>,
    context: Context,
    coroutineScope: CoroutineScope,
    onNavigateToNewParchi: (Int, String, String) -> Unit,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    stores: MutableState<List<StoreDto>>,
    offers: MutableState<List<StoreOfferDto>>
) {
    Row(modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("📍 $fullAddressText", color = slate100, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = if (isLocationFiltered.value) "Stores within 10 km" else "All stores (location off)",
                color = if (isLocationFiltered.value) emeraldSuccess else slate400,
                fontSize = 11.sp
            )
        }
        IconButton(onClick = { launchStoreQrScan(context, coroutineScope, onNavigateToNewParchi) }) {
            Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan Shop QR", tint = indigoLight)
        }
        IconButton(
            onClick = { refreshHomeData(coroutineScope, context, isLoading, errorMsg, isLocationFiltered, stores, offers) },
            enabled = !isLoading.value
        ) {
            Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = slate300)
        }
    }
}

/** One chip per [HomeCategories] entry; "All" counts every deal, the others their entry in [offerCountByCategory]. */
@Composable
internal fun CategoryFilterRow(
    offerCountByCategory: Map<String, Int>,
    selectedCategory: MutableState<String>,
    offers: MutableState<List<StoreOfferDto>>
) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(HomeCategories) { cat ->
            val isSelected = selectedCategory.value == cat.name
            Surface(
                onClick = HomeTabCategoryClick(cat, selectedCategory),
                shape = RoundedCornerShape(20.dp),
                color = if (isSelected) indigoPrimary else slate900,
                border = BorderStroke(1.dp, if (isSelected) indigoLight else cardBorderDark)
            ) { HomeTabCategoryChip(cat, isSelected, if (cat.name == "All") offers.value.size else offerCountByCategory[cat.name] ?: 0)() }
        }
    }
}

/** The chosen category's title and tagline over its popular items. */
@Composable
internal fun LazyItemScope.SelectedCategoryCard(
    activeCategoryData: IndiaCategory,
    onNavigateToNewParchi: (Int, String, String) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = activeCategoryData.accentColor.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, activeCategoryData.accentColor.copy(alpha = 0.35f))
    ) {
        Column(modifier = Modifier.padding(vertical = 10.dp)) {
            Text(
                "${activeCategoryData.icon} ${activeCategoryData.subtitle}",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = slate100, fontSize = 15.sp, fontWeight = FontWeight.Bold
            )
            Text(activeCategoryData.tagline, modifier = Modifier.padding(horizontal = 20.dp), color = slate400, fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
            with(PopularInCategoryRow(activeCategoryData, onNavigateToNewParchi)) { invoke() }
        }
    }
}

/** A popular item: starts a list with it, for any shop in the category. */
@Composable
internal fun PopularItemChipRow(item: String, cat: IndiaCategory, onNavigateToNewParchi: (Int, String, String) -> Unit) {
    Surface(
        onClick = {
            ParchiReorderStateHolder.pendingReorderItems = listOf(ParchiDraftItem(itemName = item, quantity = 1.0, unit = "pcs"))
            onNavigateToNewParchi(0, "Quick list", cat.name)
        },
        shape = RoundedCornerShape(12.dp),
        color = slate800,
        border = BorderStroke(1.dp, cat.accentColor.copy(alpha = 0.4f))
    ) {
        Text(item, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = slate100, fontSize = 12.sp)
    }
}

@Composable
internal fun LazyItemScope.OffersRow(filteredOffers: List<StoreOfferDto>, onNavigateToNewParchi: (Int, String, String) -> Unit) =
    with(HeroDealsSection(filteredOffers, onNavigateToNewParchi)) { invoke() }

/** The deals strip: one card per offer, tapped to start a list with the deal item. */
@Composable
internal fun HeroDealsSpotlight(offers: List<StoreOfferDto>, onDealTap: (StoreOfferDto) -> Unit) {
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Text("🔥 Deals near you", modifier = Modifier.padding(horizontal = 20.dp), color = slate100, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(offers) { offer ->
                Surface(
                    onClick = { onDealTap(offer) },
                    modifier = Modifier.width(200.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = amberWarning.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, amberWarning.copy(alpha = 0.4f))
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        offer.discount_tag?.let { Text(it, color = amberWarning, fontSize = 10.sp, fontWeight = FontWeight.Black) }
                        Text(offer.title, color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${offer.item_name} @ ${CurrencyHelper.format(offer.offer_price)}", color = amberWarning, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(offer.store_name ?: "Local Store", color = slate400, fontSize = 11.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

/** "Favorites · 2", "Grocery · 3", or "Local Stores · 5" for All. */
@Composable
internal fun StoresHeader(selectedCategory: MutableState<String>, filteredStores: List<StoreDto>) {
    val title = if (selectedCategory.value == "All") "Local Stores" else selectedCategory.value
    Text(
        "$title · ${filteredStores.size}",
        modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 6.dp),
        color = slate300, fontSize = 14.sp, fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun LoadingStoresItem() {
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = indigoLight, modifier = Modifier.size(28.dp))
    }
}

/** The fetch failed: its message and a retry of the whole refresh. */
@Composable
internal fun ErrorStoresItem(
    coroutineScope: CoroutineScope,
    context: Context,
    errorMsg: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    isLocationFiltered: MutableState<Boolean>,
    stores: MutableState<List<StoreDto>>,
    offers: MutableState<List<StoreOfferDto>>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Could not load stores", color = roseError, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(errorMsg.value ?: "", color = slate400, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = { refreshHomeData(coroutineScope, context, isLoading, errorMsg, isLocationFiltered, stores, offers) },
            enabled = !isLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary)
        ) { Text("Retry") }
    }
}

/** No store for this filter: invite one, or scan a shop's QR code. */
@Composable
internal fun EmptyStoresItem(
    context: Context,
    coroutineScope: CoroutineScope,
    onNavigateToNewParchi: (Int, String, String) -> Unit,
    selectedCategory: MutableState<String>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🏪", fontSize = 36.sp)
        Text(
            if (selectedCategory.value == "Favorites") "No favorite stores yet" else "No ${selectedCategory.value} stores nearby yet",
            color = slate100, fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))
        Button(onClick = { shareStoreInvite(context) }, colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary)) {
            Text("Invite Your Local Store")
        }
        OutlinedButton(onClick = { launchStoreQrScan(context, coroutineScope, onNavigateToNewParchi) }) {
            Text("Scan Shop QR", color = indigoLight)
        }
    }
}

@Composable
internal fun StoreListItem(
    filteredStores: List<StoreDto>,
    index: Int,
    storeOffersMap: Map<Int, List<StoreOfferDto>>,
    sessionManager: SessionManager,
    context: Context,
    onNavigateToNewParchi: (Int, String, String) -> Unit,
    favoriteUpdateVersion: MutableState<Int>
) {
    val store = filteredStores[index]
    // Read so that the heart follows a toggle.
    favoriteUpdateVersion.value
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 5.dp)) {
        StoreCard(
            store = store,
            activeOffer = storeOffersMap[store.id]?.firstOrNull(),
            isFavorite = sessionManager.isStoreFavorite(store.id),
            onToggleFavorite = ToggleFavoriteAction(sessionManager, store, context, favoriteUpdateVersion),
            onSelect = { onNavigateToNewParchi(store.id, store.name, store.category ?: "Grocery") }
        )
    }
}

/** A scanned code gave an id without a name: the store list names it, else "Store #id". */
suspend fun lookupStoreAndNavigate(sName: String?, sCat: String, onNavigateToNewParchi: (Int, String, String) -> Unit, sId: Int) {
    val store = try {
        NetworkModule.apiService.getStores(radius = null).body()?.stores?.firstOrNull { it.id == sId }
    } catch (_: Exception) {
        null
    }
    onNavigateToNewParchi(sId, store?.name ?: sName ?: "Store #$sId", store?.category ?: sCat)
}
