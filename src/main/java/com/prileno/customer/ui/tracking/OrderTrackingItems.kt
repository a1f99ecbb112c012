/*
 * Builds the cards of the order tracking screen as LazyItemScope extensions, each wrapped in
 * TrackCardBox for the same spacing, shape and border. Status strings map onto the TrackSteps
 * progress row. The item row sends quantity changes, removals and substitute replies through
 * runOrderAction with the screen's shared loading, order, items and message states. Removal only
 * sets itemPendingRemove, which asks for confirmation first. Phone and receipt links open through
 * intents whose failures are ignored.
 */
package com.prileno.customer.ui.tracking

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.CustomerUpdateItemRequest
import com.prileno.customer.data.model.OrderFullDto
import com.prileno.customer.data.model.OrderItemDetailDto
import com.prileno.customer.data.model.SubstituteRespondRequest
import com.prileno.customer.ui.theme.AmberWarning
import com.prileno.customer.ui.theme.CardBorderDark
import com.prileno.customer.ui.theme.EmeraldPrimary
import com.prileno.customer.ui.theme.RoseError
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.utils.AppConfig
import com.prileno.customer.utils.CurrencyHelper
import com.prileno.customer.utils.DateTimeHelper
import kotlinx.coroutines.CoroutineScope

/**
 * Colour names for the tracking cards, taken from the app palette.
 */
internal val TrackEmerald = EmeraldPrimary
internal val TrackMuted = Slate400
internal val TrackText = Slate100
internal val TrackCard = Slate900
internal val TrackBorder = CardBorderDark

/** The steps an order walks through, in order; the labels name them on the status card. */
private val TrackSteps = listOf(
    "pending" to "Placed",
    "packing" to "Packing",
    "packed" to "Packed",
    "out_for_delivery" to "On the way",
    "delivered" to "Delivered"
)

/**
 * Statuses that are not steps map to a step: "dispatched" and "attempted" count as "On the way",
 * "completed" as "Delivered". Anything unknown gives -1, which highlights no step.
 */
private fun stepIndex(statusLc: String): Int = when (statusLc) {
    "dispatched", "attempted" -> 3
    "completed" -> 4
    else -> TrackSteps.indexOfFirst { it.first == statusLc }
}

/**
 * 2.0 prints as "2" and 1.5 as "1.5".
 */
private fun qtyText(q: Double): String = if (q % 1.0 == 0.0) q.toInt().toString() else q.toString()

/** One tracking card: the gap above it and a bordered surface, as SettleCardItem draws it. */
@Composable
private fun TrackCardBox(border: Color = TrackBorder, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // The gap belongs to the card, so each card brings its own space above it.
    Spacer(Modifier.height(12.dp))
    Surface(
        modifier = Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(14.dp),
        color = TrackCard,
        border = BorderStroke(1.dp, border)
    ) { Column(Modifier.padding(14.dp)) { content() } }
}

/** The last action's outcome; tapping it clears it. */
@Composable
internal fun LazyItemScope.actionMessageItem(actionMessage: MutableState<String?>) =
    TrackCardBox(border = AmberWarning, onClick = { actionMessage.value = null }) {
        // Tapping the card sets the message to null.
        Text(actionMessage.value.orEmpty(), color = TrackText, fontSize = 13.sp)
    }

@Composable
internal fun LazyItemScope.pinHeroItem(order: OrderFullDto, isPickup: Boolean) =
    TrackCardBox(border = TrackEmerald) {
        Text(
            if (isPickup) "Show this PIN at the counter" else "Share this PIN with the rider at your door",
            color = TrackMuted, fontSize = 12.sp
        )
        // A missing code shows as an empty line in large type.
        Text(order.delivery_code.orEmpty(), color = TrackEmerald, fontSize = 36.sp, fontWeight = FontWeight.Bold, letterSpacing = 8.sp)
    }

@Composable
internal fun LazyItemScope.riderCardItem(order: OrderFullDto, context: Context) =
    TrackCardBox {
        Text("Your rider", color = TrackMuted, fontSize = 12.sp)
        // With no rider name the card reads "Store delivery".
        Text(order.delivery_boy_name ?: "Store delivery", color = TrackText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The call button appears only when a non-blank phone number is present.
        order.delivery_boy_phone?.takeIf { it.isNotBlank() }?.let { phone ->
            TextButton(onClick = { dial(context, phone) }) { Text("Call $phone", color = TrackEmerald) }
        }
    }

@Composable
internal fun LazyItemScope.orderHeaderItem(order: OrderFullDto, context: Context, orderItems: MutableState<List<OrderItemDetailDto>>) =
    TrackCardBox {
        Text(order.retailer_name ?: "Store", color = TrackText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Only the exact value "pickup" reads as self-pickup; every other type reads as home
        // delivery.
        Text(
            "Order #${order.id} • ${DateTimeHelper.formatOrderRelative(order.created_at)} • ${if (order.fulfillment_type == "pickup") "Self-Pickup" else "Home Delivery"}",
            color = TrackMuted, fontSize = 12.sp
        )
        Spacer(Modifier.height(6.dp))
        // The count comes from the items state, not from the order, so it follows edits made on
        // this screen.
        Text(
            "Total: ${CurrencyHelper.format(order.total_amount, order.currency_symbol)} • ${orderItems.value.size} items",
            color = TrackEmerald, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
        )
        order.retailer_phone?.takeIf { it.isNotBlank() }?.let { phone ->
            TextButton(onClick = { dial(context, phone) }) { Text("Call store", color = TrackEmerald) }
        }
    }

@Composable
internal fun LazyItemScope.orderStatusItem(isCancelled: Boolean, order: OrderFullDto) =
    TrackCardBox(border = if (isCancelled) RoseError else TrackBorder) {
        // A cancelled order shows the reason, when it is not blank, instead of the progress row.
        if (isCancelled) {
            Text("Order cancelled", color = RoseError, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            order.cancellation_reason?.takeIf { it.isNotBlank() }?.let { Text(it, color = TrackMuted, fontSize = 12.sp) }
        } else {
            // For "packed" this is 2.
            val current = stepIndex(order.status.lowercase())
            Text("Status: ${order.status.replace('_', ' ').uppercase()}", color = TrackText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Steps up to the current one are emerald and the current one is bold. For
                // "out_for_delivery" (3) the first four are coloured with "On the way" bold, and
                // an unknown status leaves all five muted.
                TrackSteps.forEachIndexed { i, (_, label) ->
                    Text(label, color = if (i <= current) TrackEmerald else TrackMuted, fontSize = 11.sp, fontWeight = if (i == current) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }

@Composable
internal fun LazyItemScope.pinStripItem(order: OrderFullDto, isPickup: Boolean) =
    TrackCardBox {
        // Pickup or delivery wording around the same code.
        Text(
            "${if (isPickup) "Pickup" else "Delivery"} PIN: ${order.delivery_code.orEmpty()} — keep it ready",
            color = TrackEmerald, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
        )
    }

@Composable
internal fun LazyItemScope.imageItem(order: OrderFullDto) =
    TrackCardBox {
        Text("Your parchi photo", color = TrackMuted, fontSize = 12.sp)
        // The stored image path is resolved through AppConfig before loading, and the height is
        // capped at 240dp.
        AsyncImage(
            model = AppConfig.resolveMediaUrl(order.image_url),
            contentDescription = "Parchi photo",
            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)
        )
    }

@Composable
internal fun LazyItemScope.packingNoticeItem() =
    TrackCardBox(border = AmberWarning) {
        // Fixed notice with an amber border.
        Text("The store is packing your order. Items can no longer be changed.", color = AmberWarning, fontSize = 12.sp)
    }

/**
 * Builds a SettleCardItem and calls its invoke with this LazyItemScope as the receiver.
 */
@Composable
internal fun LazyItemScope.settlementItem(settleHint: String, order: OrderFullDto) =
    with(SettleCardItem(settleHint, order)) { this@settlementItem.invoke() }

/**
 * Same pattern with SlipItemsSummaryItem.
 */
@Composable
internal fun LazyItemScope.actionsItem(statusLc: String, orderItems: MutableState<List<OrderItemDetailDto>>, showAddMoreDialog: MutableState<Boolean>) =
    with(SlipItemsSummaryItem(statusLc, orderItems, showAddMoreDialog)) { this@actionsItem.invoke() }

/** The items heading with its count, and "Add more" while the order can take items. */
@Composable
internal fun SlipItemsSummaryHeader(itemCount: Int, canAddMore: Boolean, onAddMoreClick: () -> Unit) {
    // The count sits on the left; "+ Add more" is pushed to the right when allowed.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text("Items ($itemCount)", color = TrackText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (canAddMore) {
            TextButton(onClick = onAddMoreClick) { Text("+ Add more", color = TrackEmerald) }
        }
    }
}

/**
 * One item: quantity, unit, brand and price. While the order is pending its quantity can change
 * and it can be removed (after the confirm dialog); a suggested substitute can be taken or refused.
 */
@Composable
internal fun LazyItemScope.orderItemRow(
    items: List<OrderItemDetailDto>,
    index: Int,
    statusLc: String,
    coroutineScope: CoroutineScope,
    orderId: Int,
    isItemActionLoading: MutableState<Boolean>,
    orderDetail: MutableState<OrderFullDto?>,
    orderItems: MutableState<List<OrderItemDetailDto>>,
    isLoading: MutableState<Boolean>,
    actionMessage: MutableState<String?>,
    itemPendingRemove: MutableState<OrderItemDetailDto?>
) {
    // index must lie within items.
    val item = items[index]
    // Controls work only while pending and no other item action is running, so actions on items
    // run one at a time.
    val editable = statusLc == "pending" && !isItemActionLoading.value
    // Every item action goes through runOrderAction with this screen's shared states; only the API
    // call differs.
    fun act(call: suspend () -> retrofit2.Response<*>) =
        runOrderAction(coroutineScope, orderId, isItemActionLoading, orderDetail, orderItems, isLoading, actionMessage, call)
    // An availability of 0 greys the name and strikes it through.
    val unavailable = item.is_available == 0
    TrackCardBox(border = if (item.substitute_status == "pending") AmberWarning else TrackBorder) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A non-blank brand is added in brackets after the name.
                Text(
                    item.item_name + (item.brand?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""),
                    color = if (unavailable) TrackMuted else TrackText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    textDecoration = if (unavailable) TextDecoration.LineThrough else null
                )
                // The line total is the unit price times the requested quantity: 40.0 × 2.0 gives
                // 80 in the order's currency. It is left out when the unit price is zero.
                val price = if (item.unit_price > 0.0) " • ${CurrencyHelper.format(item.unit_price * item.quantity_requested, orderDetail.value?.currency_symbol)}" else ""
                Text("${qtyText(item.quantity_requested)} ${item.unit}$price", color = TrackMuted, fontSize = 12.sp)
            }
            // The buttons show only for pending orders; during an action they stay visible but
            // disabled.
            if (statusLc == "pending") {
                // At 1 or less, minus asks to confirm removal instead of sending a quantity; above
                // that it sends one less, so 2 becomes 1.
                IconButton(
                    onClick = {
                        if (item.quantity_requested <= 1.0) itemPendingRemove.value = item
                        else act { NetworkModule.apiService.updateOrderItem(orderId, item.id, CustomerUpdateItemRequest(quantity_requested = item.quantity_requested - 1)) }
                    },
                    enabled = editable
                ) { Icon(Icons.Default.Remove, "Less ${item.item_name}", tint = TrackText) }
                // Sends one more than the current quantity.
                IconButton(
                    onClick = { act { NetworkModule.apiService.updateOrderItem(orderId, item.id, CustomerUpdateItemRequest(quantity_requested = item.quantity_requested + 1)) } },
                    enabled = editable
                ) { Icon(Icons.Default.Add, "More ${item.item_name}", tint = TrackText) }
                // Sets the item awaiting confirmation; it is not removed here.
                IconButton(onClick = { itemPendingRemove.value = item }, enabled = editable) {
                    Icon(Icons.Default.Delete, "Remove ${item.item_name}", tint = RoseError)
                }
            }
        }
        // The substitute choice shows only while pending and when a substitute name is given.
        if (item.substitute_status == "pending" && !item.substitute_name.isNullOrBlank()) {
            // Accept and reject both go through act, so they share the loading guard and the
            // message handling.
            TrackingItemCardColumnContent(
                item = item,
                onAcceptSubstitute = { act { NetworkModule.apiService.respondToSubstitute(orderId, item.id, SubstituteRespondRequest("accept")) } },
                onRejectSubstitute = { act { NetworkModule.apiService.respondToSubstitute(orderId, item.id, SubstituteRespondRequest("reject")) } }
            )
        }
    }
}

@Composable
internal fun LazyItemScope.deliveredItem(order: OrderFullDto, context: Context) =
    TrackCardBox(border = TrackEmerald) {
        // The receipt link appears only for a non-blank slip URL.
        Text("Delivered — thank you!", color = TrackEmerald, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        order.slip_url?.takeIf { it.isNotBlank() }?.let { url ->
            TextButton(onClick = {
                try {
                    // NEW_TASK lets the link start from a context that is not an activity; a
                    // failed launch is ignored.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) { }
            }) { Text("View digital receipt", color = TrackEmerald) }
        }
    }

@Composable
internal fun LazyItemScope.footerItem() {
    // Closing note below the last card.
    Spacer(Modifier.height(16.dp))
    Text("Prices are confirmed by the store when it packs your order.", color = TrackMuted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 4.dp))
}

/**
 * ACTION_DIAL opens the dialer with the number filled in and places no call itself; failures to
 * start it are ignored.
 */
private fun dial(context: Context, phone: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) { }
}
