/*
 * Wraps the checkout body in a full-width dark surface with a thin border and system-inset
 * padding, then forwards every constructor value unchanged to CheckoutScreenBodyContent and
 * renders it. The caller owns the MutableState holders for the error text, the submit flag, the
 * payment mode, the khata lock and its message, the fulfillment type, the landmark and the
 * address. Whatever the inner content writes to them is therefore read back by the caller on its
 * next recomposition.
 */
package com.prileno.customer.ui.checkout

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.customer.data.model.OrderItemRequest
import com.prileno.customer.ui.theme.CardBorderDark
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own. The MutableState fields are shared references passed down as they
 * are, so a write deeper in the tree changes the caller's state directly.
 */
class CheckoutScreenBody(
    private val items: List<OrderItemRequest>,
    private val rawText: String,
    private val showUpiOption: Boolean,
    private val retailerId: Int?,
    private val retailerPhone: String?,
    private val coroutineScope: CoroutineScope,
    private val category: String,
    private val sessionManager: SessionManager,
    private val resolvedCountryCode: String,
    private val context: Context,
    private val onOrderPlaced: (Int) -> Unit,
    private val errorMessage: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>,
    private val paymentMode: MutableState<String>,
    private val isKhataLocked: MutableState<Boolean>,
    private val khataStatusMsg: MutableState<String>,
    private val fulfillmentType: MutableState<String>,
    private val landmarkText: MutableState<String>,
    private val addressText: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The border is applied first, so it outlines the whole surface, and the navigation-bar
        // and keyboard insets are then added as inner padding. This keeps the content above the
        // system bar and lifts it when the soft keyboard opens.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, CardBorderDark)
                .navigationBarsPadding()
                .imePadding(),
            color = Slate900
        ) {
            // A new instance is constructed each time this lambda recomposes and is invoked
            // immediately. Its arguments map one to one, by name, onto its parameters.
            CheckoutScreenBodyContent(
                items = items,
                rawText = rawText,
                showUpiOption = showUpiOption,
                retailerId = retailerId,
                retailerPhone = retailerPhone,
                coroutineScope = coroutineScope,
                category = category,
                sessionManager = sessionManager,
                resolvedCountryCode = resolvedCountryCode,
                context = context,
                onOrderPlaced = onOrderPlaced,
                errorMessage = errorMessage,
                isSubmitting = isSubmitting,
                paymentMode = paymentMode,
                isKhataLocked = isKhataLocked,
                khataStatusMsg = khataStatusMsg,
                fulfillmentType = fulfillmentType,
                landmarkText = landmarkText,
                addressText = addressText
            ).invoke()
        }
    }
}
