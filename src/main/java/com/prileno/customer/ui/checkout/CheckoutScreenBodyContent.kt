/*
 * Draws the checkout footer and places the order. Every state holder belongs to the caller, so the
 * error text, submitting flag and form choices read and written here are shared with the rest of
 * the screen. invoke renders from those states, and its button calls submit. submit validates,
 * launches the request in the given scope and, on success, clears the saved parchi draft before
 * passing the new order id to onOrderPlaced.
 */
package com.prileno.customer.ui.checkout

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.CreateOrderRequest
import com.prileno.customer.data.model.OrderItemRequest
import com.prileno.customer.utils.ApiErrorMessages
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The bottom bar of [CheckoutScreenBody]: the error line and Place Order. An empty errorMessage
 * means no error. Placing checks the same rules as CheckoutScreen and posts the order; the invite
 * for an unclaimed store is CheckoutScreen's alone.
 */
class CheckoutScreenBodyContent(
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
    /**
     * The operator invoke lets the caller draw the footer by calling an instance like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            // Blank text hides the error line; submit writes "" when every check passes.
            if (errorMessage.value.isNotBlank()) {
                Text(errorMessage.value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                Spacer(modifier = Modifier.height(8.dp))
            }
            // The button is disabled while a request runs, and the spinner replaces the label for
            // that time.
            Button(onClick = { submit() }, enabled = !isSubmitting.value, modifier = Modifier.fillMaxWidth()) {
                if (isSubmitting.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(text = "Place Order", fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    private fun submit() {
        // This returns early while a request is in flight, whatever the button's enabled state is.
        if (isSubmitting.value) return
        // A retailer phone counts only after trimming and only with at least 7 characters, e.g. "
        // 12345 " gives null.
        val phone = retailerPhone?.trim()?.takeIf { it.length >= 7 }
        // Checks run in order and the first match wins. For example, an empty order that also has
        // a locked khata and no landmark reports only the missing items.
        errorMessage.value = when {
            items.isEmpty() && rawText.isBlank() -> "Add at least one item before placing the order"
            paymentMode.value == "khata" && isKhataLocked.value ->
                khataStatusMsg.value.ifBlank { "Store credit limit reached. Please choose Cash${if (showUpiOption) " or UPI" else ""}." }
            fulfillmentType.value == "delivery" && landmarkText.value.isBlank() ->
                "Please enter a mandatory delivery landmark (e.g. Near landmark / building)"
            // A store must be given either as an id or as a usable phone number.
            retailerId == null && phone == null -> "Please select a shop (Quick list → choose store) before placing the order."
            else -> ""
        }
        // An empty message means every rule passed.
        if (errorMessage.value.isNotEmpty()) return
        // The flag is set before launching, so a repeat call stops at the guard above.
        isSubmitting.value = true
        coroutineScope.launch {
            try {
                // The phone is sent only when there is no retailer id. A blank address, landmark
                // or raw text, and an empty item list, each become null.
                val response = NetworkModule.apiService.createOrder(
                    CreateOrderRequest(
                        retailerId, if (retailerId == null) phone else null, category, fulfillmentType.value,
                        addressText.value.trim().ifBlank { null }, landmarkText.value.trim().ifBlank { null },
                        null, rawText.ifBlank { null }, paymentMode.value, items.ifEmpty { null }
                    )
                )
                val order = response.body()?.order
                // Success needs a 2xx status and an order in the body. The draft is cleared before
                // onOrderPlaced gets the order id.
                if (response.isSuccessful && order != null) {
                    sessionManager.clearParchiDraft()
                    onOrderPlaced(order.id)
                } else {
                    // Otherwise the error body, status code and fallback text go to
                    // ApiErrorMessages.from.
                    errorMessage.value = ApiErrorMessages.from(response.errorBody()?.string(), response.code(), "Order creation failed. Please try again.")
                }
            } catch (e: Exception) {
                // Any thrown exception shows its localized message, or a generic network text when
                // there is none.
                errorMessage.value = e.localizedMessage ?: "Network connection error"
            } finally {
                // This runs on every outcome, so the button is enabled again.
                isSubmitting.value = false
            }
        }
    }
}
