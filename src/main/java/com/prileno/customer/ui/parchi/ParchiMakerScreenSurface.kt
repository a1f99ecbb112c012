/*
 * Wraps the checkout content in a full-width dark surface with a one-dp border. The surface is
 * padded so it stays above the navigation bar and the on-screen keyboard. Every constructor value
 * is passed unchanged to ParchiMakerCheckoutContent. As a result, the draft list and the state
 * holders it reads and writes are the same objects the rest of the screen uses.
 */
package com.prileno.customer.ui.parchi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prileno.customer.data.model.OrderItemRequest
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.ui.theme.slate900

internal class ParchiMakerScreenSurface(
    private val draftItems: SnapshotStateList<ParchiDraftItem>,
    private val retailerId: Int,
    private val onProceedToCheckout: (Int?, String?, String, String, List<OrderItemRequest>, String?, String?) -> Unit,
    private val storeName: String,
    private val showStorePicker: MutableState<Boolean>,
    private val availableStores: MutableState<List<StoreDto>>,
    private val currentCategory: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The insets modifiers consume what they apply. When the keyboard is open, imePadding adds
        // only the part that the navigation bar padding has not already covered.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding(),
            color = slate900,
            border = BorderStroke(1.dp, cardBorderDark)
        ) {
            // Takes no arguments because every input comes from the constructor vals. A new
            // instance is needed to change retailerId or storeName.
            ParchiMakerCheckoutContent(
                draftItems = draftItems,
                retailerId = retailerId,
                onProceedToCheckout = onProceedToCheckout,
                storeName = storeName,
                showStorePicker = showStorePicker,
                availableStores = availableStores,
                currentCategory = currentCategory
            )
        }
    }
}
