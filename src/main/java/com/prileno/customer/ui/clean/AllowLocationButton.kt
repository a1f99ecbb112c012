/*
 * Wraps the disclosure's confirm button as a composable function object that holds the screen's
 * shared state. A click first hides the disclosure, then passes the loading, error, last location,
 * location readiness and store list states to cleanShopsTabReload to update.
 */
package com.prileno.customer.ui.clean

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.utils.LocationHelper
import kotlinx.coroutines.CoroutineScope

/** Button in the location disclosure that hides the disclosure and reloads the shop list. */
private class AllowLocationButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val showLocationDisclosure: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val lastLoc: MutableState<LocationHelper.LatLng?>,
    private val locationReady: MutableState<Boolean>,
    private val stores: MutableState<List<StoreDto>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The state is changed only inside onClick, not during composition, so recomposing alone
        // never starts a reload.
        TextButton(onClick = {
            showLocationDisclosure.value = false
            cleanShopsTabReload(scope, context, loading, error, lastLoc, locationReady, stores)
        }) { Text("Allow location") }
    }
}
