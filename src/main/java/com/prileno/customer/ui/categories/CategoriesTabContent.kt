/*
 * Shows a scrolling tab of category chips, category actions and stores for the selected category,
 * and loads those stores from the network. The composable keeps five remembered state holders and
 * passes them to loadStoresForCategory, which fills them in from a coroutine; the list then
 * renders from whichever state applies. On first entry it asks for coarse location permission, and
 * a grant triggers one extra load. Each load narrows the results to the last known location when
 * one exists. The chip, action and footer composables all receive the same selectedCategory state.
 */
package com.prileno.customer.ui.categories

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.IndiaCategory
import com.prileno.customer.data.model.IndiaStoreCategories
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.ui.theme.Slate950
import com.prileno.customer.ui.theme.redError
import com.prileno.customer.utils.LocationHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CategoriesTabContent(
    onNavigateToNewParchi: (categoryId: Int, categoryName: String, categoryIcon: String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Starts on the first entry of IndiaStoreCategories.ALL, so that list must not be empty or
    // this index throws.
    val selectedCategory = remember { mutableStateOf(IndiaStoreCategories.ALL[0]) }
    val stores = remember { mutableStateOf<List<StoreDto>>(emptyList()) }
    val isLoadingStores = remember { mutableStateOf(false) }
    // Null means no error. Any non-null value replaces the store list in the rendering below, even
    // when stores are still held.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // True only after a load found a last known location. The banner, footer and empty message all
    // read this flag.
    val isLocationFiltered = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // Only a grant reloads; a denial keeps whatever the unfiltered load already produced. This
    // reload runs in the composition scope rather than the category effect's scope, so a chip
    // change does not cancel it.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            loadStoresForCategory(
                coroutineScope = coroutineScope,
                context = context,
                isLoadingStores = isLoadingStores,
                errorMessage = errorMessage,
                isLocationFiltered = isLocationFiltered,
                stores = stores,
                currentCategory = selectedCategory.value
            )
        }
    }

    // Keyed on Unit, so the check runs once per entry into composition, and nothing is requested
    // when coarse permission is already held.
    LaunchedEffect(Unit) {
        if (!LocationHelper.hasCoarsePermission(context)) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    // Keyed on the selected category, so every chip change triggers a fresh load, as does the
    // first composition. The load runs in the effect's scope, so a chip change cancels the
    // previous category's request.
    LaunchedEffect(selectedCategory.value) {
        loadStoresForCategory(
            coroutineScope = this,
            context = context,
            isLoadingStores = isLoadingStores,
            errorMessage = errorMessage,
            isLocationFiltered = isLocationFiltered,
            stores = stores,
            currentCategory = selectedCategory.value
        )
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(Slate950),
        contentPadding = PaddingValues(bottom = 90.dp)
    ) {
        item {
            LocationFilterBanner(isLocationFiltered = isLocationFiltered.value)
        }
        item {
            CategoryChips(selectedCategory)
        }
        item {
            CategoryActions(selectedCategory, onNavigateToNewParchi)
        }
        item {
            CategoryFooter(selectedCategory, isLocationFiltered)
        }
        
        // Loading takes precedence, so the empty message only appears once a fetch has finished. A
        // failed fetch shows its error in place of the stores it did not replace.
        if (isLoadingStores.value) {
            item { LoadingStoresIndicator() }
        } else if (errorMessage.value != null) {
            // orEmpty only satisfies the nullable type, because this branch is reached only with a
            // non-null message.
            item { Text(errorMessage.value.orEmpty(), modifier = Modifier.padding(20.dp), color = redError, fontSize = 12.sp) }
        } else if (stores.value.isEmpty()) {
            item { EmptyStoresMessage(onNavigateToNewParchi, isLocationFiltered, selectedCategory) }
        } else {
            // One row per store, in the order the response listed them.
            items(stores.value) { store ->
                StoreRow(store, onNavigateToNewParchi, selectedCategory)
            }
        }

        // Sits outside the state branches, so it stays last whether the tab is loading, failing,
        // empty or showing stores.
        item {
            StoresFooter()
        }
    }
}

/**
 * Launches in the given scope and returns at once. Results come back only through the passed
 * MutableState holders, which the caller's list reads on recomposition.
 */
private fun loadStoresForCategory(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    isLoadingStores: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    isLocationFiltered: MutableState<Boolean>,
    stores: MutableState<List<StoreDto>>,
    currentCategory: IndiaCategory
) {
    coroutineScope.launch {
        isLoadingStores.value = true
        // Clearing the error with loading set means the spinner, not a stale error, shows while
        // the request runs.
        errorMessage.value = null
        try {
            val loc = LocationHelper.getLastKnownLocation(context)
            // Set before the request, so the banner reflects the location even if the fetch then
            // fails.
            isLocationFiltered.value = loc != null
            
            // Restrict to a 10 km radius only when a location is known
            val res = NetworkModule.apiService.getStores(
                category = currentCategory.name,
                lat = loc?.lat,
                lng = loc?.lng,
                radius = if (loc != null) 10.0 else null
            )
            if (res.isSuccessful) {
                // A successful response with no body shows as an empty list. A failed response
                // leaves the previous stores untouched, and its error is shown instead of them.
                stores.value = res.body()?.stores ?: emptyList()
            } else {
                // For example, an HTTP 500 while "Grocery" is selected shows "Could not fetch
                // stores for Grocery".
                errorMessage.value = "Could not fetch stores for ${currentCategory.name}"
            }
        } catch (e: CancellationException) {
            // A newer category's load cancelled this one; that load sets the state.
            throw e
        } catch (e: Exception) {
            // Any other exception, such as a network failure, shows its own message, or the fixed
            // fallback when it has none.
            errorMessage.value = e.localizedMessage ?: "Failed to connect to server"
        } finally {
            // Runs after success, failure and cancellation alike, so this load never leaves its
            // own spinner on.
            isLoadingStores.value = false
        }
    }
}
