/*
 * Toggles a store's favorite mark through SessionManager, then signals the change and reports it
 * to the user.
 */
package com.prileno.customer.ui.clean

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.utils.SessionManager

/** Toggles the store's favorite state, bumps the favorites version and shows a toast. */
internal class ToggleFavoriteAction(
    private val sessionManager: SessionManager,
    private val store: StoreDto,
    private val context: Context,
    private val favoriteUpdateVersion: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // A missing category is stored as Grocery, and the returned value is taken as the new
        // favorite state.
        val nowFav = sessionManager.toggleFavoriteStore(store.id, store.name, store.category ?: "Grocery")
        // Bumping the version changes observed state, so composables that read it recompose with
        // the new favorites.
        favoriteUpdateVersion.value += 1
        Toast.makeText(
            context, if (nowFav) "Added to Favorites" else "Removed from Favorites",
            Toast.LENGTH_SHORT
        ).show()
    }
}
