/*
 * Builds one lazy-list item: a rounded, bordered dark card whose address text is the user's saved
 * address, with the landmark appended when present, or else a fixed fallback. Every shared state
 * and callback is passed unchanged to HomeTabSurfaceContent, which draws the card's contents. This
 * class only works out the address text and draws the card frame.
 */
package com.prileno.customer.ui.home

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.data.model.StoreOfferDto
import com.prileno.customer.ui.theme.cardBackgroundDark
import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are handed on as the same objects, so the card content reads and can
 * write the state that the caller also holds.
 */
internal class HomeTabItemContent(
    private val sessionManager: SessionManager,
    private val isLocationFiltered: MutableState<Boolean>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val onNavigateToNewParchi: (Int, String, String) -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val stores: MutableState<List<StoreDto>>,
    private val offers: MutableState<List<StoreOfferDto>>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The landmark is only shown together with an address
        val fullAddressText = remember(sessionManager) {
            // remember is keyed only on sessionManager, so the address is read once per manager
            // instance and an address saved later is not picked up while that key stays the same.
            val addrBlock = sessionManager.getUserAddress()?.takeIf { it.isNotBlank() }
            // Blank values count as missing, so an address made only of spaces falls back to the
            // fixed text.
            val landmark = sessionManager.getUserLandmark()?.takeIf { it.isNotBlank() }
            when {
                // For example, address "12 Main St" and landmark "near park" give "12 Main St,
                // near park".
                addrBlock != null && landmark != null -> "$addrBlock, $landmark"
                addrBlock != null -> addrBlock
                else -> "Your Neighborhood Stores"
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 6.dp),
            shape = RoundedCornerShape(18.dp),
            color = cardBackgroundDark,
            border = BorderStroke(1.dp, cardBorderDark)
        ) {
            HomeTabSurfaceContent(fullAddressText, isLocationFiltered, context, coroutineScope, onNavigateToNewParchi, isLoading, errorMsg, stores, offers)
        }
    }
}
