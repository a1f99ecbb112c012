package com.prileno.customer.ui.clean

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.utils.LocationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads the shop list around the last known position (10 km), nearest first. */
internal fun cleanShopsTabReload(
    scope: CoroutineScope,
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    lastLoc: MutableState<LocationHelper.LatLng?>,
    locationReady: MutableState<Boolean>,
    stores: MutableState<List<StoreDto>>,
) {
    scope.launch {
        loading.value = true
        error.value = null
        try {
            val loc = LocationHelper.getLastKnownLocation(context)
            lastLoc.value = loc
            locationReady.value = loc != null
            val res = NetworkModule.apiService.getStores(lat = loc?.lat, lng = loc?.lng, radius = if (loc != null) 10.0 else null)
            if (res.isSuccessful) {
                stores.value = LocationHelper.sortStoresNearestFirst(res.body()?.stores.orEmpty(), loc)
            } else {
                error.value = "Could not load shops"
            }
        } catch (e: Exception) {
            error.value = e.localizedMessage ?: "Network error"
        } finally {
            loading.value = false
        }
    }
}
