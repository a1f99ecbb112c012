/*
 * Shows one order fetched by id, keeping the order, its items, the loading flags and a status
 * message in Compose state holders that are shared with OrderTrackingScreenContent and the two
 * helpers below. Each user action (cancel, pay, remove an item, add an item) goes through act into
 * runOrderAction. That function drops a new action while one is running, turns the server's reply
 * or error into actionMessage, and then calls loadOrder, so the screen always refetches rather
 * than patching its state locally. loadOrder replaces the order and items only on a successful
 * reply with a body; otherwise it keeps what is shown.
 */
package com.prileno.customer.ui.tracking

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.AppendItemsRequest
import com.prileno.customer.data.model.AppendItemsResponse
import com.prileno.customer.data.model.GenericResponse
import com.prileno.customer.data.model.OrderFullDto
import com.prileno.customer.data.model.OrderItemDetailDto
import com.prileno.customer.data.model.OrderItemRequest
import com.prileno.customer.ui.theme.EmeraldSuccess
import com.prileno.customer.ui.theme.RoseError
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.ui.theme.Slate950
import com.prileno.customer.utils.ApiErrorMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.Response

/** Statuses at which the customer hands over the money, so can confirm having paid. */
private val PayableStatuses = setOf("packed", "out_for_delivery", "dispatched", "attempted", "delivered", "completed")

/**
 * Order tracking: loads the order with its items and shows [OrderTrackingScreenContent]. A pending
 * order can take more items or be cancelled; an unpaid order at handover can be marked paid.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderTrackingScreen(orderId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // These holders use plain remember, so they survive recomposition but not a configuration
    // change. isLoading starts true so the first frame shows loading until loadOrder finishes.
    val isLoading = remember { mutableStateOf(true) }
    val orderDetail = remember { mutableStateOf<OrderFullDto?>(null) }
    val actionMessage = remember { mutableStateOf<String?>(null) }
    val orderItems = remember { mutableStateOf<List<OrderItemDetailDto>>(emptyList()) }
    val showAddMoreDialog = remember { mutableStateOf(false) }
    // This flag is true while runOrderAction's call is in flight. It disables the bottom buttons
    // and makes runOrderAction ignore further actions.
    val isItemActionLoading = remember { mutableStateOf(false) }
    // A non-null item opens the remove confirmation below for that item, and clearing it closes
    // the dialog. It is handed to the content composable together with the other holders.
    val itemPendingRemove = remember { mutableStateOf<OrderItemDetailDto?>(null) }
    // Unlike the other holders, this one is used only inside this composable, so it is a delegated
    // var rather than a MutableState that gets passed down.
    var showCancelDialog by remember { mutableStateOf(false) }
    // Binds all the shared state so each caller supplies only the network call. It returns at once
    // because runOrderAction launches a coroutine.
    fun act(call: suspend () -> Response<*>) =
        runOrderAction(coroutineScope, orderId, isItemActionLoading, orderDetail, orderItems, isLoading, actionMessage, call)

    // Keyed on orderId, so the load runs on entry and again only if the id changes. It is
    // cancelled when the screen leaves composition.
    LaunchedEffect(orderId) { loadOrder(orderId, isLoading, orderDetail, orderItems, actionMessage) }

    Scaffold(
        containerColor = Slate950,
        topBar = {
            TopAppBar(
                title = { Text("Order #$orderId", color = Slate100, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Slate100) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Slate900)
            )
        },
        bottomBar = {
            val order = orderDetail.value ?: return@Scaffold
            val statusLc = order.status.lowercase()
            val canPay = order.payment_status == "unpaid" && order.total_amount > 0.0 && statusLc in PayableStatuses
            if (statusLc == "pending" || canPay) {
                // The bar stays empty until the order has loaded. Example: status "Delivered"
                // lowercases to "delivered", and with payment "unpaid" and total 120.0 canPay is
                // true, so only "I Have Paid" shows. A pending order shows only Cancel, because
                // "pending" is not in PayableStatuses.
                Row(Modifier.fillMaxWidth().padding(16.dp)) {
                    if (statusLc == "pending") {
                        // Both buttons are disabled during an action, so a second tap cannot even
                        // reach runOrderAction's guard.
                        OutlinedButton(onClick = { showCancelDialog = true }, enabled = !isItemActionLoading.value, modifier = Modifier.weight(1f)) {
                            Text("Cancel Order", color = RoseError)
                        }
                    }
                    // Because the pending and payable statuses never overlap, the two buttons do
                    // not appear together. Whichever one shows takes the full weight of the row.
                    if (canPay) {
                        Spacer(Modifier.width(8.dp))
                        Button(
                            onClick = { act { NetworkModule.apiService.confirmPayment(orderId) } },
                            enabled = !isItemActionLoading.value,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess)
                        ) { Text("I Have Paid") }
                    }
                }
            }
        }
    ) { innerPadding ->
        OrderTrackingScreenContent(
            innerPadding, context, coroutineScope, orderId, isLoading, orderDetail, actionMessage,
            orderItems, showAddMoreDialog, isItemActionLoading, itemPendingRemove
        )
    }

    // Confirming closes the dialog before the call starts. Any refusal from the server appears
    // through actionMessage after the reload.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            title = { Text("Cancel order #$orderId?") },
            text = { Text("The store will stop preparing it.") },
            confirmButton = {
                TextButton(onClick = {
                    showCancelDialog = false
                    act { NetworkModule.apiService.cancelOrder(orderId) }
                }) { Text("Yes, cancel", color = RoseError) }
            },
            dismissButton = { TextButton(onClick = { showCancelDialog = false }) { Text("Keep order") } }
        )
    }

    // let captures the item, so item.id stays usable inside the lambda after itemPendingRemove is
    // cleared to close the dialog.
    itemPendingRemove.value?.let { item ->
        AlertDialog(
            onDismissRequest = { itemPendingRemove.value = null },
            title = { Text("Remove ${item.item_name}?") },
            confirmButton = {
                TextButton(onClick = {
                    itemPendingRemove.value = null
                    act { NetworkModule.apiService.deleteOrderItem(orderId, item.id) }
                }) { Text("Remove", color = RoseError) }
            },
            dismissButton = { TextButton(onClick = { itemPendingRemove.value = null }) { Text("Keep") } }
        )
    }

    if (showAddMoreDialog.value) {
        // These are remembered inside the if, so they leave composition when the dialog closes.
        // Each opening therefore starts again with an empty name, quantity "1" and unit "pcs".
        var name by remember { mutableStateOf("") }
        var qty by remember { mutableStateOf("1") }
        var unit by remember { mutableStateOf("pcs") }
        AlertDialog(
            onDismissRequest = { showAddMoreDialog.value = false },
            title = { Text("Add more items") },
            text = {
                Column {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Item name") }, singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    // The Decimal keyboard does not stop other text. On Add, a quantity that does
                    // not parse, such as "2,5" or an empty field, is sent as 1.0, and a blank unit
                    // is sent as "pcs".
                    OutlinedTextField(
                        value = qty, onValueChange = { qty = it }, label = { Text("Quantity") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = unit, onValueChange = { unit = it }, label = { Text("Unit") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showAddMoreDialog.value = false
                        val item = OrderItemRequest(name.trim(), qty.toDoubleOrNull() ?: 1.0, unit.trim().ifBlank { "pcs" })
                        act { NetworkModule.apiService.appendItems(orderId, AppendItemsRequest(listOf(item))) }
                    },
                    enabled = name.isNotBlank()
                ) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { showAddMoreDialog.value = false }) { Text("Cancel") } }
        )
    }
}

/** Loads the order and its items; a failure keeps what is shown and says why. */
internal suspend fun loadOrder(
    orderId: Int,
    isLoading: MutableState<Boolean>,
    orderDetail: MutableState<OrderFullDto?>,
    orderItems: MutableState<List<OrderItemDetailDto>>,
    actionMessage: MutableState<String?>
) {
    // The flag is set on every load, including the reload after an action, so the content can show
    // loading during a refresh.
    isLoading.value = true
    try {
        val res = NetworkModule.apiService.getOrderDetail(orderId)
        val body = res.body()
        // Order and items are replaced together and only when a body exists, so the items never
        // come from a different reply than the order.
        if (res.isSuccessful && body != null) {
            orderDetail.value = body.order
            orderItems.value = body.items
        } else if (orderDetail.value != null) {
            // An error is reported only when an order is already shown. A failed first load leaves
            // orderDetail null and does not touch actionMessage.
            actionMessage.value = ApiErrorMessages.from(res.errorBody()?.string(), res.code(), "Could not refresh the order")
        }
    } catch (e: Exception) {
        // Exceptions follow the same rule: the message is set only while an order is shown.
        if (orderDetail.value != null) actionMessage.value = e.localizedMessage ?: "Network error"
    } finally {
        // Runs on every path, so the loading flag is always cleared even when the request throws.
        isLoading.value = false
    }
}

/**
 * Runs one change to the order (items added, changed or removed, a substitute answered, cancel,
 * payment), shows the server's message or refusal, then reloads the order so the items and totals
 * follow.
 */
internal fun runOrderAction(
    coroutineScope: CoroutineScope,
    orderId: Int,
    isItemActionLoading: MutableState<Boolean>,
    orderDetail: MutableState<OrderFullDto?>,
    orderItems: MutableState<List<OrderItemDetailDto>>,
    isLoading: MutableState<Boolean>,
    actionMessage: MutableState<String?>,
    call: suspend () -> Response<*>
) {
    // The flag is set synchronously before the launch, so two taps handled one after the other on
    // the main thread cannot both pass this check.
    if (isItemActionLoading.value) return
    isItemActionLoading.value = true
    coroutineScope.launch {
        try {
            val res = call()
            // On success, the message comes from the body's type, and any other body or a null
            // body clears it. On an error, ApiErrorMessages.from is used. For example, a 409 with
            // {"message":"Order already packed"} shows that text, while an error body without it
            // shows "Could not update the order (HTTP 409)".
            actionMessage.value = if (res.isSuccessful) when (val body = res.body()) {
                is GenericResponse -> body.message
                is AppendItemsResponse -> body.message
                else -> null
            } else ApiErrorMessages.from(res.errorBody()?.string(), res.code(), "Could not update the order")
        } catch (e: Exception) {
            actionMessage.value = e.localizedMessage ?: "Network error"
        } finally {
            // The flag is cleared before the reload, so the buttons re-enable while isLoading
            // covers the refresh.
            isItemActionLoading.value = false
        }
        // The reload runs whether the action succeeded or failed, so a refused action still shows
        // the server's current state. It replaces actionMessage only if the reload itself fails.
        loadOrder(orderId, isLoading, orderDetail, orderItems, actionMessage)
    }
}
