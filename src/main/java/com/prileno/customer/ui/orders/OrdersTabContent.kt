/*
 * Loads the customer's orders once when the tab first composes and lists them in one LazyColumn.
 * The list is split by status into active and past. The remembered state holders are created here
 * and handed to ordersTabContentFetchOrders, the header and the error card's Retry. Every refresh
 * therefore writes the same list, loading flag, error and page count that this function reads.
 * Past orders appear a page at a time: "Show more" raises the visible count, and each successful
 * fetch sets it back to one page.
 */
package com.prileno.customer.ui.orders

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.OrderFullDto
import com.prileno.customer.ui.theme.AmberWarning
import com.prileno.customer.ui.theme.CardBorderDark
import com.prileno.customer.ui.theme.EmeraldSuccess
import com.prileno.customer.ui.theme.IndigoLight
import com.prileno.customer.ui.theme.IndigoPrimary
import com.prileno.customer.ui.theme.RoseError
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.utils.CurrencyHelper
import com.prileno.customer.utils.DateTimeHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Statuses after which an order is past; every other status is active. */
private val PastStatuses = setOf("delivered", "completed", "cancelled")

/** Past orders shown at first, and how many more each "show more" reveals. */
private const val PastOrderPage = 5

/**
 * The ORDERS tab: active orders first, then past ones a page at a time. A row opens its tracking
 * screen; a customer with no orders gets the empty card that starts a new parchi.
 */
@Composable
fun OrdersTabContent(
    onNavigateToOrderTrack: (Int) -> Unit,
    onNavigateToNewParchi: (Int, String, String) -> Unit
) {
    // Fetches launch into this scope rather than the effect's scope, so the header and Retry can
    // start one from a click; the scope is cancelled when the tab leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val orders = remember { mutableStateOf<List<OrderFullDto>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than the empty card before the fetch
    // has begun.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Holds the number of past orders to show; it starts at one page and only grows until the next
    // successful fetch.
    val visiblePastOrderCount = remember { mutableStateOf(PastOrderPage) }
    // Keyed on Unit, so it runs once per entry into composition and not on every recomposition.
    LaunchedEffect(Unit) {
        ordersTabContentFetchOrders(coroutineScope, isLoading, errorMessage, orders, visiblePastOrderCount)
    }
    // partition puts matching orders first, so the first list is past. Lowercasing lets
    // "Delivered" match, and each half keeps the server's order.
    val (past, active) = orders.value.partition { it.status.lowercase() in PastStatuses }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { OrdersTabHeader(coroutineScope, orders, isLoading, errorMessage, visiblePastOrderCount) }
        when {
            errorMessage.value != null -> item {
                with(OrdersTabContentItemsCard(coroutineScope, errorMessage, isLoading, orders, visiblePastOrderCount)) { Content() }
            }
            isLoading.value && orders.value.isEmpty() -> item {
                CircularProgressIndicator(Modifier.padding(24.dp), color = IndigoLight)
            }
            orders.value.isEmpty() -> item {
                with(OrdersTabContentEmptyCard(onNavigateToNewParchi)) { Content() }
            }
            else -> {
                if (active.isNotEmpty()) item { OrdersSectionTitle("Active") }
                // Lazy keys must be unique across the whole column; active and past come from one
                // list, so an id repeats only if the server sends it twice.
                items(active, key = { it.id }) { OrderRow(it, onNavigateToOrderTrack) }
                if (past.isNotEmpty()) item { OrdersSectionTitle("Past") }
                // take never throws when the count exceeds the list size; it returns the whole
                // list.
                items(past.take(visiblePastOrderCount.value), key = { it.id }) { OrderRow(it, onNavigateToOrderTrack) }
                // With 12 past orders and a count of 5, five show and the button reads "Show more
                // (7)". A tap makes it 10 with "(2)", and another makes it 15, when the button
                // disappears.
                if (past.size > visiblePastOrderCount.value) item {
                    TextButton(
                        onClick = { visiblePastOrderCount.value += PastOrderPage },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Show more (${past.size - visiblePastOrderCount.value})", color = IndigoLight) }
                }
            }
        }
    }
}

/** Loads the customer's orders; a failure keeps the list and sets the error. */
fun ordersTabContentFetchOrders(
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    orders: MutableState<List<OrderFullDto>>,
    visiblePastOrderCount: MutableState<Int>
) {
    // Set before launching so Retry disables on the same frame as the click.
    isLoading.value = true
    coroutineScope.launch {
        try {
            val res = NetworkModule.apiService.getOrders()
            if (res.isSuccessful) {
                // A successful response with no body is treated as having no orders, which leads
                // to the empty card.
                orders.value = res.body()?.orders ?: emptyList()
                // A fresh list starts again at one page of past orders.
                visiblePastOrderCount.value = PastOrderPage
                // The error is cleared only here, so a failed retry keeps the previous message.
                errorMessage.value = null
            } else {
                // A non-2xx response leaves the previously loaded orders in place and only sets
                // the message.
                errorMessage.value = "Could not load orders (HTTP ${res.code()})"
            }
        } catch (e: Exception) {
            errorMessage.value = "Could not load orders. Check your connection."
        } finally {
            // Runs after success, HTTP failure and exception alike, so the spinner and the
            // disabled Retry never stay on.
            isLoading.value = false
        }
    }
}

/** The error card's content: the message and a retry that fetches again. */
@Composable
fun ColumnScope.OrdersTabContentItemsCardContent(
    coroutineScope: CoroutineScope,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    orders: MutableState<List<OrderFullDto>>,
    visiblePastOrderCount: MutableState<Int>
) {
    Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // orEmpty only satisfies the type, since this card is shown only while the message is
        // non-null.
        Text(errorMessage.value.orEmpty(), color = RoseError, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = { ordersTabContentFetchOrders(coroutineScope, isLoading, errorMessage, orders, visiblePastOrderCount) },
            enabled = !isLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = IndigoPrimary)
        ) { Text("Retry") }
    }
}

/** The empty card's button label. */
@Composable
fun OrdersTabContentButtonLabel() {
    // The icon has no description because the text beside it already labels the button.
    Icon(Icons.Default.Add, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Start a Parchi", fontWeight = FontWeight.Bold)
}

/**
 * Heading above the Active and Past groups.
 */
@Composable
private fun OrdersSectionTitle(title: String) {
    Text(title, color = Slate400, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 12.dp))
}

/** One order: store, number, status, time, item preview and total. */
@Composable
private fun OrderRow(order: OrderFullDto, onNavigateToOrderTrack: (Int) -> Unit) {
    // Unknown statuses fall to amber together with every active one; only the three past statuses
    // get rose or emerald.
    val statusColor = when (order.status.lowercase()) {
        "cancelled" -> RoseError
        "delivered", "completed" -> EmeraldSuccess
        else -> AmberWarning
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .border(1.dp, CardBorderDark, RoundedCornerShape(14.dp))
            .clickable { onNavigateToOrderTrack(order.id) },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Slate900)
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // A missing store name shows as "Store" before the order number.
                Text("${order.retailer_name ?: "Store"} • #${order.id}", color = Slate100, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                // For example "out_for_delivery" becomes "OUT FOR DELIVERY".
                Text(order.status.replace('_', ' ').uppercase(), color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(DateTimeHelper.formatOrderRelative(order.created_at), color = Slate400, fontSize = 12.sp)
            // The preview line is left out when the helper returns null.
            DateTimeHelper.formatItemsPreview(order.item_count, order.items_summary)?.let {
                Text(it, color = Slate400, fontSize = 12.sp)
            }
            // The total is shown only when above zero.
            if (order.total_amount > 0.0) {
                Text(CurrencyHelper.format(order.total_amount, order.currency_symbol), color = IndigoLight, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
