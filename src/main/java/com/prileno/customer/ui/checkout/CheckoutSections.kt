/*
 * Thin wrappers that CheckoutScreen calls for its store header, fulfilment, address and payment
 * sections, plus an order summary card drawn here directly. A section's writes reach the screen
 * only through its callback, so nothing the section shows changes until the screen recomposes with
 * the new value. The summary turns each OrderItemRequest into one text line and ends with the item
 * count and the chosen fulfilment and payment.
 */
package com.prileno.customer.ui.checkout

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.model.OrderItemRequest
import com.prileno.customer.ui.theme.CardBorderDark
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.utils.CurrencyHelper

/**
 * The sections CheckoutScreen calls, run through the pieces cut from it. Those pieces take
 * MutableState while the screen holds plain values, so each value is handed in as a state whose
 * reads give the value and whose writes go to the screen's change callback.
 */
private class ValueState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * The getter ignores writes. After value = "pickup" it still returns the old value until a new
     * ValueState is built on recomposition.
     */
    override var value: T
        get() = current
        set(value) = onChange(value)
    /**
     * Destructuring, as in val (v, set) = state, gives the held value and the change callback.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}

/**
 * Passes its arguments straight through and holds no state.
 */
@Composable
internal fun LazyItemScope.checkoutStoreHeader(storeName: String, retailerPhone: String?, resolvedCountryCode: String, category: String) =
    CheckoutStoreCardItem(storeName, retailerPhone, resolvedCountryCode, category)

/**
 * Writes from the fulfilment piece go to onChange.
 */
@Composable
internal fun LazyItemScope.checkoutFulfillmentSection(fulfillmentType: String, onChange: (String) -> Unit) =
    FulfillmentPreferenceItem(ValueState(fulfillmentType, onChange))

/**
 * Landmark and address each get their own state, so edits to one field reach only that field's
 * callback.
 */
@Composable
internal fun LazyItemScope.checkoutAddressSection(
    landmarkText: String,
    addressText: String,
    onLandmarkChange: (String) -> Unit,
    onAddressChange: (String) -> Unit
) = AddressItem(ValueState(landmarkText, onLandmarkChange), ValueState(addressText, onAddressChange))

@Composable
internal fun LazyItemScope.checkoutPaymentSection(
    showUpiOption: Boolean,
    fulfillmentType: String,
    paymentMode: String,
    khataStatusMsg: String?,
    isKhataLocked: Boolean,
    onPaymentModeChange: (String) -> Unit
) {
    // Only the payment mode is written by the piece; the other states are read-only here.
    with(
        CheckoutPaymentItem(
            showUpiOption,
            ValueState(fulfillmentType) {},
            ValueState(paymentMode, onPaymentModeChange),
            ValueState(khataStatusMsg) {},
            ValueState(isKhataLocked) {}
        )
    ) { CheckoutPaymentItem() }
}

/**
 * Order summary: each item with its quantity, unit, brand and price, the parchi text, and the
 * chosen fulfilment and payment.
 */
@Composable
internal fun checkoutItemsSection(
    items: List<OrderItemRequest>,
    storeName: String,
    category: String,
    fulfillmentType: String,
    rawText: String?,
    paymentMode: String
) {
    Spacer(Modifier.height(24.dp))
    Text("Order Summary", color = Slate100, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(12.dp))
    // The border uses the card's 16 dp rounded shape, so the outline follows its corners.
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, CardBorderDark, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Slate900)
    ) {
        Column(Modifier.padding(14.dp)) {
            // The header joins the store name and the category with a bullet.
            Text("$storeName • $category", color = Slate400, fontSize = 12.sp)
            items.forEach { item ->
                val qty = if (item.quantity_requested % 1.0 == 0.0) item.quantity_requested.toInt().toString() else item.quantity_requested.toString()
                // A null or blank brand adds nothing; otherwise the brand appears in parentheses
                // after the name.
                val brand = item.brand?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                // The price is the line total. For example, unit price 40.0 times quantity 2.5
                // formats 100.0; a unit price of zero or less shows no price.
                val price = if (item.unit_price > 0.0) " • ${CurrencyHelper.format(item.unit_price * item.quantity_requested)}" else ""
                Spacer(Modifier.height(6.dp))
                Text("${item.item_name}$brand — $qty ${item.unit}$price", color = Slate100, fontSize = 14.sp)
            }
            // Raw parchi text is shown under the items only when it has content.
            if (!rawText.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(rawText, color = Slate400, fontSize = 13.sp)
            }
            Spacer(Modifier.height(10.dp))
            // Any mode other than "upi" or "khata" is labelled Cash.
            val payment = when (paymentMode) { "upi" -> "UPI"; "khata" -> "Store credit"; else -> "Cash" }
            // items.size counts lines, not quantities. Any fulfilment other than "pickup" is
            // labelled Home Delivery.
            Text(
                "${items.size} items • ${if (fulfillmentType == "pickup") "Self-Pickup" else "Home Delivery"} • $payment",
                color = Slate400, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}
