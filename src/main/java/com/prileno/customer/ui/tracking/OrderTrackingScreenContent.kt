/*
 * Renders the order tracking screen from state holders passed in by the caller: a centred spinner
 * during the first load, a not-found message when there is no order, and otherwise a scrolling
 * column of cards. Flags derived from the lowercased status, the fulfillment type, the delivery
 * code and the payment fields decide which cards appear. Item rows get the same holders, scope and
 * order id, so they read and write the state this function shows.
 */
package com.prileno.customer.ui.tracking

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.customer.data.model.OrderFullDto
import com.prileno.customer.data.model.OrderItemDetailDto
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun OrderTrackingScreenContent(
    innerPadding: PaddingValues,
    context: Context,
    coroutineScope: CoroutineScope,
    orderId: Int,
    isLoading: MutableState<Boolean>,
    orderDetail: MutableState<OrderFullDto?>,
    actionMessage: MutableState<String?>,
    orderItems: MutableState<List<OrderItemDetailDto>>,
    showAddMoreDialog: MutableState<Boolean>,
    isItemActionLoading: MutableState<Boolean>,
    itemPendingRemove: MutableState<OrderItemDetailDto?>
) {
    // Both are assigned only in the else branch below, and the loading and not-found branches
    // never read them.
    val statusLc: String
    val showRiderCard: Boolean
    when {
        // The spinner appears only while nothing is loaded yet. A reload that runs while an order
        // is already held keeps the existing content on screen.
        isLoading.value && orderDetail.value == null -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = TrackEmerald)
            }
        }

        // This branch is reached when loading has stopped and no order was stored.
        orderDetail.value == null -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                Text("Order details not found", color = TrackMuted)
            }
        }

        else -> {
            // The branches above rule out null, so the order is read once and that value is used
            // for the rest of the layout.
            val order = orderDetail.value!!
            // The status is lowercased so that, for example, "Packed" matches "packed". The
            // fulfillment type on the next line is compared exactly.
            statusLc = order.status.lowercase()
            val isCancelled = statusLc == "cancelled"
            val isPickup = order.fulfillment_type == "pickup"
            val isOutForDelivery = statusLc in listOf("out_for_delivery", "dispatched", "attempted")
            // The large PIN card is for orders already on their way, or for pickup orders that are
            // packed. For example, a pickup order with status "Packed" qualifies.
            val pinEligibleHero =
                isOutForDelivery ||
                        (isPickup && statusLc == "packed")
            val pinEligibleStrip = statusLc == "packing" || statusLc == "packed"
            val showPinHero =
                !isCancelled && !order.delivery_code.isNullOrBlank() && pinEligibleHero
            // The strip never appears together with the hero. A delivery order that is "packed"
            // gets the strip, a pickup order that is "packed" gets the hero, and "packing" gets
            // the strip for both.
            val showPinStrip =
                !isCancelled && !order.delivery_code.isNullOrBlank() && pinEligibleStrip && !showPinHero
            showRiderCard = !isCancelled && isOutForDelivery
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                // The order of these item calls sets the top-to-bottom order of the cards on
                // screen.
                if (actionMessage.value != null) {
                    item { actionMessageItem(actionMessage) }
                }
                if (showPinHero) {
                    item { pinHeroItem(order, isPickup) }
                }
                if (showRiderCard) {
                    item { riderCardItem(order, context) }
                }
                item { orderHeaderItem(order, context, orderItems) }
                item { orderStatusItem(isCancelled, order) }
                if (showPinStrip) {
                    item { pinStripItem(order, isPickup) }
                }
                if (!order.image_url.isNullOrBlank()) {
                    item { imageItem(order) }
                }
                if (statusLc == "packing") {
                    item { packingNoticeItem() }
                }
                // The hint is shown only for unpaid, non-cancelled orders with a positive total.
                // The first matching case wins, and pickup cases are checked before delivery
                // cases. For example, a delivery order with mode "Online" gives the
                // pay-by-UPI-on-delivery text, and any unrecognised mode falls to cash.
                if (order.payment_status == "unpaid" && order.total_amount > 0.0 && !isCancelled) {
                    val modeLc = order.payment_mode.lowercase()
                    val settleHint = when {
                        order.fulfillment_type.equals("pickup", true) && modeLc == "khata" ->
                            "Store credit will be charged when you collect at the counter. No prepaid."

                        order.fulfillment_type.equals("pickup", true) &&
                                (modeLc == "upi" || modeLc == "online") ->
                            "Pay via UPI at the counter when you collect. Prepaid in the app is disabled."

                        order.fulfillment_type.equals("pickup", true) ->
                            "Pay cash at the counter when you collect. Prepaid in the app is disabled."

                        modeLc == "khata" ->
                            "Store credit will be charged when the order is delivered. No prepaid."

                        modeLc == "upi" || modeLc == "online" ->
                            "Pay via UPI when the rider delivers. Prepaid in the app is disabled."

                        else ->
                            "Pay cash when the order is delivered. Prepaid in the app is disabled."
                    }
                    item { settlementItem(settleHint, order) }
                }
                item { actionsItem(statusLc, orderItems, showAddMoreDialog) }
                // The list is read once so that count and key index into the same list. LazyColumn
                // throws on duplicate keys, so item ids must be unique.
                val items = orderItems.value
                items(
                    count = items.size,
                    key = { items[it].id }) { index ->
                    orderItemRow(
                        items,
                        index,
                        statusLc,
                        coroutineScope,
                        orderId,
                        isItemActionLoading,
                        orderDetail,
                        orderItems,
                        isLoading,
                        actionMessage,
                        itemPendingRemove
                    )
                }
                // The delivered card covers both terminal success statuses.
                if (statusLc == "delivered" || statusLc == "completed") {
                    item { deliveredItem(order, context) }
                }
                item { footerItem() }
            }
        }
    }
}
