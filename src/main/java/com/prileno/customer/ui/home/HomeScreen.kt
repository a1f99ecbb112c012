/*
 * Builds the customer home tab: it loads nearby stores and their offers, narrows both by a
 * selected category or by favorites, and shows them in one lazy column. HomeTabContent owns the
 * state holders and passes them to the section composables and to refreshHomeData. refreshHomeData
 * runs the fetch in the composition's coroutine scope and writes results back into those same
 * holders. A fetch starts on first composition, on every resume and after coarse location
 * permission is granted. Alongside, launchStoreQrScan turns a scanned shop code into a store id,
 * name and category for onNavigateToNewParchi, shareStoreInvite sends a join message, and
 * StoreCard draws one store row.
 */
package com.prileno.customer.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.IndiaStoreCategories
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.data.model.StoreOfferDto
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.indigoLight
import com.prileno.customer.ui.theme.indigoPrimary
import com.prileno.customer.ui.theme.roseError
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate300
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate500
import com.prileno.customer.ui.theme.slate600
import com.prileno.customer.ui.theme.slate800
import com.prileno.customer.ui.theme.slate900
import com.prileno.customer.utils.LocationHelper
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.launch

// Category filters: "All" and "Favorites" plus every store category.
val HomeCategories: List<HomeCategoryFilter> =
    listOf(
        HomeCategoryFilter("All", "✨"),
        HomeCategoryFilter("Favorites", "❤")
    ) + IndiaStoreCategories.ALL.map { HomeCategoryFilter(it.name, it.icon) }

/**
 * Root of the home tab. All screen state lives in remembered holders created here and handed down
 * by reference, so a child that writes a holder, such as the retry in the error item, updates
 * every section that reads it.
 */
@Composable
fun HomeTabContent(
    sessionManager: SessionManager,
    onNavigateToNewParchi: (storeId: Int, storeName: String, category: String) -> Unit,
    onNavigateToOrderTrack: (orderId: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Holds the chip name; "All" and "Favorites" are the two fixed filter names the filters below
    // switch on, and any other value is treated as a store category.
    val selectedCategory = remember { mutableStateOf("All") }
    val stores = remember { mutableStateOf<List<StoreDto>>(emptyList()) }
    val offers = remember { mutableStateOf<List<StoreOfferDto>>(emptyList()) }
    // Starts true so the loading item shows before the first fetch has run, not the empty state.
    val isLoading = remember { mutableStateOf(true) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // Favorites are read from sessionManager, which Compose does not observe, so this counter is
    // the only thing that rekeys the favorite-dependent caches below; it is passed to every store
    // row.
    val favoriteUpdateVersion = remember { mutableStateOf(0) }
    // Set by refreshHomeData to whether a last known location was found, i.e. whether the store
    // search was limited by radius.
    val isLocationFiltered = remember { mutableStateOf(false) }

    // Helper function to fetch stores & offers with local area proximity filtering
    fun refreshData() = refreshHomeData(coroutineScope, context, isLoading, errorMsg, isLocationFiltered, stores, offers)

    // Launcher to request location permission; refreshes data once granted
    val locationPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) refreshData()
    }

    // Request coarse location permission on home launch if it is missing
    LaunchedEffect(Unit) {
        // Asked once per entry into composition; if the user denies, nothing retries, and fetches
        // keep running without a location filter.
        if (!LocationHelper.hasCoarsePermission(context)) {
            // The launcher callback above refreshes only on grant, so a denial leaves the data
            // from the initial fetch in place.
            locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    // Refresh stores and offers whenever the screen resumes
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner so the observer moves to a new lifecycle if the owner changes.
    DisposableEffect(lifecycleOwner) {
        // A lifecycle that is already resumed replays ON_RESUME to a newly added observer, so this
        // also fires on first composition, next to the LaunchedEffect below.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Each call launches its own coroutine with no cancellation of earlier ones, so
                // with overlapping fetches the one that finishes last writes the lists.
                refreshData()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a left-screen composition from refreshing on
        // later resumes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Initial data fetch
    LaunchedEffect(Unit) {
        refreshData()
    }

    // Dynamic combinations & computed lists
    val currentCategory = selectedCategory.value
    // Reading the counter here subscribes this composition to it and gives the remember blocks a
    // key that changes when a favorite is toggled.
    val currentVersion = favoriteUpdateVersion.value 

    // 1. Computed filtered offers grid
    val filteredOffers = remember(offers.value, currentCategory, stores.value, currentVersion) {
        // The keys list offers, category, stores and the favorites counter, because the favorites
        // branch depends on all of them.
        when (currentCategory) {
            "All" -> offers.value
            "Favorites" -> {
                // Favorites are taken only from the loaded stores, so an offer whose store is
                // favorited but absent from the current store list is left out.
                val favLocations = stores.value.filter { sessionManager.isStoreFavorite(it.id) }.map { it.id }.toSet()
                // Matching is by store id; with no favorites the set is empty and no offers pass.
                offers.value.filter { it.store_id in favLocations }
            }
            else -> offers.value.filter { isCategoryMatch(it.store_category, currentCategory) }
        }
    }

    // 2. Computed filtered stores grid
    val filteredStores = remember(stores.value, currentCategory, currentVersion) {
        // Stores are filtered by their own category with the same matcher used for offers, so
        // chips treat stores and offers alike.
        val base = when (currentCategory) {
            "All" -> stores.value
            "Favorites" -> stores.value.filter { sessionManager.isStoreFavorite(it.id) }
            else -> stores.value.filter { isCategoryMatch(it.category, currentCategory) }
        }
        // Sort by distance, nearest first
        LocationHelper.sortStoresNearestFirst(base, null)
    }

    // 3. Offer counts per category, shown on the category chips
    val offerCountByCategory = remember(offers.value, stores.value, currentVersion) {
        // Counts are keyed by chip name; "All" gets no entry, and the category chips read the
        // rest.
        val map = mutableMapOf<String, Int>()

        // favorites count
        val favLocations = stores.value.filter { sessionManager.isStoreFavorite(it.id) }.map { it.id }.toSet()
        // Uses the same favorite-store rule as filteredOffers, so the chip number equals the
        // offers shown when Favorites is selected.
        map["Favorites"] = offers.value.count { it.store_id in favLocations }

        // count per store category
        for (item in HomeCategories) {
            // Skips the two fixed filters: "All" would count every offer and "Favorites" was
            // filled above.
            if (item.name != "All" && item.name != "Favorites") {
                // Through isCategoryMatch an offer can count under more than one chip, e.g. one
                // with a null category counts under Grocery; a category of "Fruit Veg" counts
                // under Vegetables and under a chip spelled that way.
                val catMatch = offers.value.count { isCategoryMatch(it.store_category, item.name) }
                map[item.name] = catMatch
            }
        }
        map
    }

    // Convert list of offers into map of store -> offers list
    val storeOffersMap = remember(offers.value) {
        // Groups offers by store id, keeping their list order inside each group, so a store row
        // can pick up its own offers without scanning the whole list.
        offers.value.groupBy { it.store_id }
    }

    val activeCategoryData = remember(currentCategory) {
        // Finds category details by exact name; for a filter name not in the store category list
        // the result is null and the category card below is skipped.
        IndiaStoreCategories.ALL.find { it.name == currentCategory }
    }

    // The bottom padding of 80 dp keeps the last row clear of whatever overlays the bottom of the
    // screen.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 80.dp)
    ) {
        // A. Header
        item {
            // The header gets the raw holders and the scope so it can start refreshHomeData
            // itself.
            HomeTabHeader(
                sessionManager = sessionManager,
                isLocationFiltered = isLocationFiltered,
                context = context,
                coroutineScope = coroutineScope,
                onNavigateToNewParchi = onNavigateToNewParchi,
                isLoading = isLoading,
                errorMsg = errorMsg,
                stores = stores,
                offers = offers
            )
        }

        // B. Category filter chips
        item {
            // Chips write the selection into selectedCategory, which rekeys the filtered lists
            // above.
            CategoryFilterRow(
                offerCountByCategory = offerCountByCategory,
                selectedCategory = selectedCategory,
                offers = offers
            )
        }

        // Shown only when the selection names a known store category, not for the two fixed
        // filters unless the category list also holds those names.
        if (activeCategoryData != null) {
            item {
                SelectedCategoryCard(
                    activeCategoryData = activeCategoryData,
                    onNavigateToNewParchi = onNavigateToNewParchi
                )
            }
        }

        // C. Offers row
        if (filteredOffers.isNotEmpty()) {
            // The offers row is left out entirely, not shown empty, when no offer passes the
            // filter.
            item {
                OffersRow(
                    filteredOffers = filteredOffers,
                    onNavigateToNewParchi = onNavigateToNewParchi
                )
            }
        }

        // D. Local stores header
        item {
            // Receives the filtered list, not the full one, so its content follows the chip.
            StoresHeader(
                selectedCategory = selectedCategory,
                filteredStores = filteredStores
            )
        }

        // E. Store list, or loading / error / empty state
        if (isLoading.value && filteredStores.isEmpty()) {
            // Order matters: loading wins over error, and error over empty. Because each check
            // needs an empty filtered list, stores already on screen stay visible during a refresh
            // or after a failed one.
            item {
                LoadingStoresItem()
            }
        } else if (errorMsg.value != null && filteredStores.isEmpty()) {
            // errorMsg is cleared at the start of every fetch, so this shows only after a fetch
            // threw.
            item {
                // Receives the full set of holders so its retry can call refreshHomeData without
                // going through HomeTabContent.
                ErrorStoresItem(
                    coroutineScope = coroutineScope,
                    context = context,
                    errorMsg = errorMsg,
                    isLoading = isLoading,
                    isLocationFiltered = isLocationFiltered,
                    stores = stores,
                    offers = offers
                )
            }
        } else if (filteredStores.isEmpty()) {
            // Reached when loading is done with no error and nothing matches, e.g. a successful
            // fetch with no stores nearby or a filter with no matches.
            item {
                // Gets the scope and navigation callback so it can offer another way to start a
                // list when the area has no stores.
                EmptyStoresItem(
                    context = context,
                    coroutineScope = coroutineScope,
                    onNavigateToNewParchi = onNavigateToNewParchi,
                    selectedCategory = selectedCategory
                )
            }
        } else {
            // Each row gets the whole list plus its index, the grouped offers and the favorites
            // counter, so a row can reach its store, its offers and the favorite state.
            items(filteredStores.size) { index ->
                StoreListItem(
                    filteredStores = filteredStores,
                    index = index,
                    storeOffersMap = storeOffersMap,
                    sessionManager = sessionManager,
                    context = context,
                    onNavigateToNewParchi = onNavigateToNewParchi,
                    favoriteUpdateVersion = favoriteUpdateVersion
                )
            }
        }
    }
}

/** Fetches stores and offers into the home tab's holders; the header and the error item's retry run it too. */
internal fun refreshHomeData(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    isLocationFiltered: MutableState<Boolean>,
    stores: MutableState<List<StoreDto>>,
    offers: MutableState<List<StoreOfferDto>>
) {
    // The coroutine runs in the caller's scope, so it is cancelled with that composition; the
    // finally block still clears the loading flag on cancellation.
    coroutineScope.launch {
        // Loading is set and the old error cleared before any network call, so the UI switches to
        // the loading state right away.
        isLoading.value = true
        errorMsg.value = null
        try {
            // Last known location restricts the store search to the user's area
            val loc = LocationHelper.getLastKnownLocation(context)
            // Example: with no known location, loc is null, so lat, lng and radius are all sent as
            // null and this flag becomes false; with a location, the radius is 10.0 km.
            isLocationFiltered.value = loc != null

            // Get store list constrained within 10.0 km radius of user
            val storesRes = NetworkModule.apiService.getStores(
                lat = loc?.lat,
                lng = loc?.lng,
                radius = if (loc != null) 10.0 else null
            )
            // An unsuccessful response is ignored: the previous stores stay and no error is set,
            // since only a thrown exception fills errorMsg.
            if (storesRes.isSuccessful) {
                // A successful response with a null body or null list empties the store list.
                stores.value = storesRes.body()?.stores ?: emptyList()
            }

            // Get discounts/offers for shops
            val offersRes = NetworkModule.apiService.getOffers()
            // Offers are fetched after stores in the same try, so an exception in the store call
            // skips the offers call and both lists keep their old values.
            if (offersRes.isSuccessful) {
                offers.value = offersRes.body()?.offers ?: emptyList()
            }
        } catch (e: Exception) {
            // Uses the exception's localized message when it has one, else a fixed text, so the
            // error item always gets a non-null message.
            errorMsg.value = e.localizedMessage ?: "Failed to connect to DigiParchi server"
        } finally {
            // Runs on success, failure and cancellation alike, so the loading flag cannot stay on
            // after a fetch ends.
            isLoading.value = false
        }
    }
}

// ═══════════════════════════════════════════════════════════════
// PHYSICAL STORE QR CODE SCANNER
// Scans a shop QR code to extract the store id, name and category.
// ═══════════════════════════════════════════════════════════════
fun launchStoreQrScan(
    context: Context,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onNavigateToNewParchi: (storeId: Int, storeName: String, category: String) -> Unit
) {
    // Limits the scanner to QR codes and enables auto zoom so small printed codes can still be
    // read.
    val options = com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE)
        .enableAutoZoom()
        .build()
    // The Play services code scanner provides its own scanning UI, so no camera permission or
    // preview is set up here.
    val scanner = com.google.mlkit.vision.codescanner.GmsBarcodeScanning.getClient(context, options)

    // Success and failure arrive as task callbacks on the main thread, which is why Toast and the
    // navigation callback are called directly.
    scanner.startScan()
        .addOnSuccessListener { barcode ->
            val rawVal = barcode.rawValue ?: ""
            // A null raw value is turned into an empty string, so both null and blank scans end
            // here with no feedback.
            if (rawVal.isBlank()) return@addOnSuccessListener
            // Values with the store scheme prefix or the shop web domain are parsed as URIs; any
            // other text takes the plain-text branch below.
            if (rawVal.startsWith("digiparchi://store") || rawVal.contains("shop.example")) {
                try {
                    val uri = android.net.Uri.parse(rawVal)
                    val segments: List<String> = uri.pathSegments
                    // Finds a "store" path segment in any letter case so that web paths of the
                    // form /store/42 yield the next segment.
                    val storeIndex: Int = segments.indexOfFirst { it.equals("store", ignoreCase = true) }
                    // Example: a web URL with path /store/42 gives segments [store, 42], index 0
                    // and id 42. A scheme URI whose host is store and whose path is /42 gives
                    // segments [42], no index, then the host branch reads 42. A non-numeric
                    // segment gives null.
                    val storeIdFromPath: Int? =
                        if (storeIndex >= 0 && storeIndex + 1 < segments.size) {
                            segments[storeIndex + 1].toIntOrNull()
                        } else if (uri.host.equals("store", ignoreCase = true) && segments.isNotEmpty()) {
                            segments[0].toIntOrNull()
                        } else {
                            null
                        }
                    // A numeric id query parameter wins over any id found in the path.
                    val storeIdFromQuery: Int? = uri.getQueryParameter("id")?.toIntOrNull()
                    // 0 means no id was found; the checks below treat only positive ids as real
                    // stores.
                    val sId: Int = storeIdFromQuery ?: storeIdFromPath ?: 0

                    val sName: String? = uri.getQueryParameter("name")
                    // Stores without a category query parameter default to Grocery.
                    val sCat: String = uri.getQueryParameter("category") ?: "Grocery"

                    // A known id with no name makes the code look the store up before navigating,
                    // and skips the fallback naming below.
                    if (sId > 0 && sName.isNullOrBlank()) {
                        // The lookup runs in the passed scope because it suspends, while this
                        // listener is not a coroutine.
                        coroutineScope.launch {
                            lookupStoreAndNavigate(sName, sCat, onNavigateToNewParchi, sId)
                        }
                        return@addOnSuccessListener
                    }

                    // A non-blank scanned name is used as given; otherwise a placeholder label is
                    // built from the id.
                    val storeName: String = if (sName.isNullOrBlank()) {
                        if (sId > 0) "Store #$sId" else "Quick Store"
                    } else {
                        sName
                    }
                    onNavigateToNewParchi(sId, storeName, sCat)
                } catch (e: Exception) {
                    // Any parse error still opens a new list, with id 0 and default name and
                    // category, rather than dropping the scan.
                    onNavigateToNewParchi(0, "Quick list", "Grocery")
                }
            } else {
                // Shows the raw text so the user sees what was read before a list opens for it.
                Toast.makeText(context, "Scanned: $rawVal", Toast.LENGTH_SHORT).show()
                // The scanned text becomes the store name, cut to its first 20 characters; e.g. a
                // 35-character code yields a 20-character name with id 0.
                onNavigateToNewParchi(0, rawVal.take(20), "Grocery")
            }
        }
        .addOnFailureListener {
            // A failed scan only shows a toast; nothing is navigated to.
            Toast.makeText(context, "QR Scan unavailable", Toast.LENGTH_SHORT).show()
        }
}

// ═══════════════════════════════════════════════════════════════
// STORE INVITATION
// Invites a local store to join, through WhatsApp or the share sheet
// ═══════════════════════════════════════════════════════════════
fun shareStoreInvite(context: android.content.Context) {
    // The message is URL-encoded below, so its spaces and punctuation survive inside the query
    // string.
    val inviteMsg = "Hi! A customer invited your store to DigiParchi — receive digital grocery lists with 0% software commission. Download the Partner app here: https://shop.example/invite-shop"
    try {
        // Try WhatsApp first
        val waIntent = android.content.Intent(android.content.Intent.ACTION_VIEW)
        // Opens a WhatsApp send link with the message prefilled in its text parameter.
        waIntent.data = android.net.Uri.parse("https://api.whatsapp.com/send?text=${android.net.Uri.encode(inviteMsg)}")
        // If starting this view intent throws, for example when no app can handle it, control
        // falls through to the generic share sheet.
        context.startActivity(waIntent)
    } catch (e: Exception) {
        // Plain-text ACTION_SEND lets any sharing app receive the message.
        val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_TEXT, inviteMsg)
        }
        // The chooser makes the system show the app picker with this title.
        context.startActivity(android.content.Intent.createChooser(shareIntent, "Invite Your Local Store"))
    }
}
/**
 * Decides whether a store or offer category belongs to a selected chip. A null category counts as
 * Grocery; the rest is trimmed and compared case-insensitively, and three chips also accept
 * related words. Examples: " kirana store" matches Grocery, "Fresh Fruits" matches Vegetables,
 * "Milk Booth" matches Dairy, and "Bakery" matches only a chip named Bakery.
 */
private fun isCategoryMatch(itemCategory: String?, selected: String): Boolean {
    // "All" accepts everything, null categories included.
    if (selected == "All") return true
    // Trimming means stray spaces from the server do not block an exact match.
    val targetCat = itemCategory?.trim() ?: "Grocery"
    // The exact match is checked first, so every category has its own chip match before the word
    // grouping is tried.
    if (targetCat.equals(selected, ignoreCase = true)) return true

    // Grouping variations
    if (selected.equals("Vegetables", ignoreCase = true)) {
        // Substring checks, so "Veggies" and "Fruit & Veg" both qualify.
        return targetCat.contains("veg", ignoreCase = true) || targetCat.contains("fruit", ignoreCase = true)
    }
    if (selected.equals("Dairy", ignoreCase = true)) {
        return targetCat.contains("dairy", ignoreCase = true) || targetCat.contains("milk", ignoreCase = true)
    }
    if (selected.equals("Grocery", ignoreCase = true)) {
        return targetCat.contains("grocery", ignoreCase = true) || targetCat.contains("kirana", ignoreCase = true) || targetCat.contains("general", ignoreCase = true)
    }
    // Any other chip accepts only an exact, case-insensitive match.
    return false
}

/**
 * One store row: logo, name with open or closed badge, category, distance and address, plus a
 * favorite toggle and a start button. When an offer is passed, the border turns amber and a deal
 * strip is added below. Favorite state comes in as a parameter, so the caller must re-supply
 * isFavorite after onToggleFavorite for the icon to change.
 */
@Composable
fun StoreCard(
    store: StoreDto,
    activeOffer: StoreOfferDto? = null,
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
    onSelect: () -> Unit
) {
    // A null offer means no deal strip and the default border colour.
    val hasDiscount = activeOffer != null

    val borderCol = if (hasDiscount) amberWarning.copy(alpha = 0.4f) else cardBorderDark
    // Only the value 1 counts as online; 0 or any other value shows CLOSED.
    val isOnline = store.is_online == 1

    // The whole card and the start button both call onSelect, so tapping anywhere selects the
    // store.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(0.5.dp, borderCol, RoundedCornerShape(16.dp))
            .clickable { onSelect() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = slate900),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Compact square glass logo box
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(indigoPrimary.copy(alpha = 0.20f))
                        .border(0.5.dp, indigoLight.copy(alpha = 0.30f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // A null or blank image URL shows a storefront icon instead of loading an
                    // image.
                    if (!store.profile_image_url.isNullOrBlank()) {
                        // The stored image path is passed through AppConfig.resolveMediaUrl before
                        // loading, and Crop fills the 42 dp square.
                        AsyncImage(
                            model = com.prileno.customer.utils.AppConfig.resolveMediaUrl(store.profile_image_url),
                            contentDescription = store.name,
                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Storefront,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = indigoLight
                        )
                    }
                }

                Spacer(modifier = Modifier.width(10.dp))

                // Store details: Name, Open/Closed status, Category & Distance badges
                Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // weight(1f, fill = false) lets the name shrink and end in an ellipsis, so
                        // the status badge beside it stays visible on long names.
                        Text(
                            text = store.name,
                            color = slate100,
                            fontSize = 14.5.sp,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false)
                        )

                        // Open/Closed Status Badge
                        val badgeColor = if (isOnline) emeraldSuccess else roseError
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(badgeColor.copy(alpha = 0.18f))
                                .padding(horizontal = 5.dp, vertical = 1.5.dp)
                        ) {
                            Text(
                                text = if (isOnline) "OPEN" else "CLOSED",
                                color = badgeColor,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(3.dp))

                    // Sub title descriptions (Category badge + Distance + Address)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Category badge
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(slate800)
                                .padding(horizontal = 5.dp, vertical = 1.5.dp)
                        ) {
                            // A missing category is shown as "Store" here, while the filters treat
                            // it as Grocery.
                            Text(
                                text = store.category ?: "Store",
                                color = slate300,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }

                        // Distance, when known
                        if (store.distance_km != null) {
                            Text(
                                text = "📍${store.distance_km} km",
                                color = indigoLight,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(text = "•", color = slate600, fontSize = 10.sp)
                        }

                        // Compact, scannable address
                        val displayLandmark = store.landmark ?: store.address ?: "Nearby Market"
                        // Shares the row with the badges and shrinks first, ending in an ellipsis
                        // when the row is full.
                        Text(
                            text = displayLandmark,
                            color = slate400,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                    }
                }

                // Right side actions: Favorite + compact "Select" button
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Favorite toggle
                    IconButton(
                        onClick = onToggleFavorite,
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(if (isFavorite) roseError.copy(alpha = 0.12f) else Color.Transparent)
                    ) {
                        // Filled and tinted when favorited, outline and grey when not; the
                        // background behind it also changes.
                        Icon(
                            imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = "Toggle Favorite",
                            tint = if (isFavorite) roseError else slate500,
                            modifier = Modifier.size(18.dp)
                        )
                    }

                    // Select store button
                    Button(
                        onClick = onSelect,
                        modifier = Modifier
                            .defaultMinSize(minWidth = 72.dp)
                            .height(34.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary)
                    ) {
                        // The button label reads "Start" although the code calls it a select
                        // button; both run onSelect.
                        Text(
                            text = "Start",
                            color = androidx.compose.ui.graphics.Color.White,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Compact special highlighted price or item deal strip
            if (activeOffer != null) {
                Spacer(modifier = Modifier.height(8.dp))
                // The deal text names the item when one is given, and both forms format the price
                // through CurrencyHelper.
                val instantText = if (!activeOffer.item_name.isNullOrBlank()) {
                    "⚡ Deal: ${activeOffer.item_name} @ ${com.prileno.customer.utils.CurrencyHelper.format(activeOffer.offer_price)}"
                } else {
                    "⚡ Special Deal @ ${com.prileno.customer.utils.CurrencyHelper.format(activeOffer.offer_price)}"
                }
                // An amber surface with matching border ties the strip to the card's amber
                // outline.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = amberWarning.copy(alpha = 0.12f),
                    border = androidx.compose.foundation.BorderStroke(0.6.dp, amberWarning.copy(alpha = 0.35f))
                ) {
                    // One line with an ellipsis, so a long item name cannot change the card's
                    // height.
                    Text(
                        text = instantText,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.5.dp),
                        color = amberWarning,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
