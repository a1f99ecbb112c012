/*
 * Renders a checkout form for one store's order and submits it to the order API. The screen holds
 * fulfillment type, payment mode, address, landmark, submit progress, error text and store-credit
 * ("khata") lock state in local Compose state. It passes that state to section composables and
 * writes back through their callbacks. Choosing khata starts a credit-limit check, and submitOrder
 * refuses khata while the check holds the lock. On success, an order sent to an unregistered
 * retailer first opens a WhatsApp invite, or else a share sheet, and then navigates. A 409
 * response is treated as an existing order and also navigates. The last two composables draw
 * selectable fulfillment cards and payment rows.
 */
package com.prileno.customer.ui.checkout

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.CreateOrderRequest
import com.prileno.customer.data.model.CustomerCountries
import com.prileno.customer.data.model.OrderItemRequest
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate200
import com.prileno.customer.ui.theme.Slate300
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate800
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.ui.theme.Slate950
import com.prileno.customer.ui.theme.CardBorderDark
import com.prileno.customer.ui.theme.IndigoLight
import com.prileno.customer.ui.theme.IndigoPrimary
import com.prileno.customer.utils.ApiErrorMessages
import com.prileno.customer.utils.AppConfig
import com.prileno.customer.utils.CurrencyHelper
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every piece of form state lives in remember blocks, so it resets when the screen leaves
 * composition. Network work runs on rememberCoroutineScope and writes straight back into that
 * state. onOrderPlaced receives either the new order id or, after a 409, the id of the order that
 * already exists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutScreen(
    retailerId: Int?,
    retailerPhone: String?,
    storeName: String,
    category: String,
    items: List<OrderItemRequest>,
    rawText: String?,
    sessionManager: SessionManager,
    storeCountryCode: String? = null,
    onOrderPlaced: (Int?) -> Unit,
    onBack: () -> Unit
) {
    // Starts at "delivery", so the landmark field is shown and required until the user picks
    // another fulfillment type.
    var fulfillmentType by remember { mutableStateOf("delivery") }
    var paymentMode by remember { mutableStateOf("cash") }
    // The landmark and address are prefilled from the session; a null stored value becomes an
    // empty field.
    var landmarkText by remember { mutableStateOf(sessionManager.getUserLandmark() ?: "") }
    var addressText by remember { mutableStateOf(sessionManager.getUserAddress() ?: "") }
    // Disables the Place Order button and makes submitOrder return early, so only one create
    // request runs at a time.
    var isSubmitting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var khataStatusMsg by remember { mutableStateOf<String?>(null) }
    // Read only by submitOrder and the payment section; checkKhata and its coroutine are the only
    // writers.
    var isKhataLocked by remember { mutableStateOf(false) }

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The store's code wins if it is non-empty after trimming, then the session code if not blank,
    // then "IN". For example, storeCountryCode "  " trims to "" and falls through; a null session
    // code then gives "IN". The value is recomputed only when storeCountryCode changes, not when
    // the session's code does.
    val resolvedCountryCode = remember(storeCountryCode) {
        storeCountryCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: sessionManager.getCountryCode()?.takeIf { it.isNotBlank() }
            ?: "IN"
    }
    // Recomputed on every recomposition from resolvedCountryCode, and used both to hide the UPI
    // option and in the khata error text.
    val showUpiOption = CustomerCountries.supportsUpi(resolvedCountryCode)

    // Runs on first composition and whenever UPI support flips, so a UPI selection never survives
    // in a country without UPI.
    LaunchedEffect(showUpiOption) {
        if (!showUpiOption && paymentMode == "upi") paymentMode = "cash"
    }

    // Only the paymentMode effect near the end of the screen calls this. Every path leaves
    // isKhataLocked set, and only a successful response can clear it.
    fun checkKhata() {
        if (retailerId == null) {
            // Without a registered retailer id there is nothing to check against, so credit stays
            // locked with an explanation.
            isKhataLocked = true; khataStatusMsg = "Store credit is only available for registered stores"; return
        }
        val customerId = sessionManager.getUserId()
        // A user id of -1 from the session means no logged-in user, so credit is locked without a
        // network call.
        if (customerId == -1) {
            isKhataLocked = true; khataStatusMsg = "Session error — re-login to use store credit"; return
        }
        // Locked until the check answers, so an order can't go out on credit meanwhile.
        isKhataLocked = true
        coroutineScope.launch {
            try {
                val res = NetworkModule.apiService.checkKhataLimit(customerId, retailerId)
                // The server's is_locked flag decides the lock, and both branches show balance
                // over limit. For example, a balance of 500 against a limit of 1000 with is_locked
                // false unlocks credit.
                if (res.isSuccessful && res.body() != null) {
                    val data = res.body()!!
                    isKhataLocked = data.is_locked
                    khataStatusMsg = if (data.is_locked) {
                        "Credit limit reached: ${CurrencyHelper.format(data.net_balance)} / Limit ${CurrencyHelper.format(data.max_credit_limit)}"
                    } else {
                        "Credit balance: ${CurrencyHelper.format(data.net_balance)} / Limit ${CurrencyHelper.format(data.max_credit_limit)}"
                    }
                } else {
                    // An unsuccessful or empty response keeps the lock, so credit is never allowed
                    // when the check fails.
                    isKhataLocked = true
                    khataStatusMsg = "Could not check credit limit"
                }
            } catch (e: Exception) {
                // Network or parsing exceptions are handled the same way as a failed response.
                isKhataLocked = true
                khataStatusMsg = "Could not check credit limit"
            }
        }
    }

    // Checks run in a fixed order: request already in flight, no items, locked credit, missing
    // landmark, no resolvable store. Each failure only sets errorMessage and returns, so the first
    // failing rule is the one the user sees.
    fun submitOrder() {
        if (isSubmitting) return
        // An empty item list is allowed when free-text rawText is present; both being empty is
        // rejected.
        if (items.isEmpty() && rawText.isNullOrBlank()) {
            errorMessage = "Add at least one item before placing the order"
            return
        }
        if (paymentMode == "khata" && isKhataLocked) {
            // The khata status text from the last check is reused as the error, and the fallback
            // mentions UPI only where UPI is offered.
            errorMessage = khataStatusMsg ?: "Store credit limit reached. Please choose Cash${if (showUpiOption) " or UPI" else ""}."
            return
        }
        if (fulfillmentType == "delivery" && landmarkText.isBlank()) {
            errorMessage = "Please enter a mandatory delivery landmark (e.g. Near landmark / building)"
            return
        }
        // A non-positive id counts as absent. A phone counts only with at least 7 characters after
        // trimming, so " 12345 " becomes "12345", length 5, and is dropped.
        val resolvedRetailerId = retailerId?.takeIf { it > 0 }
        val resolvedRetailerPhone = retailerPhone?.trim()?.takeIf { it.length >= 7 }
        if (resolvedRetailerId == null && resolvedRetailerPhone == null) {
            errorMessage = "Please select a shop (Quick list → choose store) before placing the order."
            return
        }
        // Set before the coroutine starts, so a second tap returns at the first check until the
        // finally block clears it.
        isSubmitting = true
        errorMessage = null
        coroutineScope.launch {
            try {
                // Arguments are positional. The phone is sent only when there is no retailer id,
                // blank address and landmark become null, and an empty item list is sent as null.
                val request = CreateOrderRequest(
                    resolvedRetailerId,
                    if (resolvedRetailerId == null) resolvedRetailerPhone else null,
                    category,
                    fulfillmentType,
                    addressText.trim().ifBlank { null },
                    landmarkText.trim().ifBlank { null },
                    null,
                    rawText,
                    paymentMode,
                    items.ifEmpty { null }
                )
                val response = NetworkModule.apiService.createOrder(request)
                if (response.isSuccessful) {
                    // A successful status with no order in the body is shown as an error, and the
                    // user stays on the screen.
                    val createdOrder = response.body()?.order
                    if (createdOrder == null) {
                        errorMessage = "Failed to parse order confirmation"
                    } else {
                        // The saved draft is cleared only once the server has confirmed an order.
                        sessionManager.clearParchiDraft()
                        // The invite flow runs only for orders the server marks unregistered and
                        // that carry a retailer phone.
                        if (createdOrder.is_unregistered == true && !createdOrder.retailer_phone.isNullOrBlank()) {
                            try {
                                val customerName = sessionManager.getUserName() ?: "Customer"
                                // The link is chosen in order: claim_url first, then viral_url if
                                // it contains "vendor-claim" or "invite-shop", then the app's web
                                // invite page.
                                val link = createdOrder.claim_url
                                    ?: createdOrder.viral_url?.takeIf { url ->
                                        url.contains("vendor-claim") || url.contains("invite-shop")
                                    }
                                    ?: AppConfig.getWebUrl("/invite-shop")
                                // trimIndent strips the shared leading indentation of the raw
                                // string, so the message goes out without the source's
                                // indentation.
                                val viralMsg = """
                                    Hi! New DigiParchi order (${createdOrder.fulfillment_type.uppercase()}) from $customerName.
                                    
                                    Accept / Partner invite:
                                    $link
                                    
                                    0% Software Commission • Direct Store Payments
                                    (Customer delivery PIN stays private — not in this message.)
                                    """.trimIndent()
                                // The retailer phone is formatted with the dial digits of the
                                // resolved country before it is put into the WhatsApp URL.
                                val cleanPhone = CurrencyHelper.formatInternationalPhone(
                                    createdOrder.retailer_phone,
                                    CustomerCountries.dialDigits(resolvedCountryCode)
                                )
                                // The message is URL-encoded into the text parameter. Any
                                // exception from building or starting this intent, such as no app
                                // handling the URL, drops into the share-sheet fallback.
                                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                                intent.data = Uri.parse(
                                    "https://api.whatsapp.com/send?phone=$cleanPhone&text=${Uri.encode(viralMsg)}"
                                )
                                // NEW_TASK lets startActivity work even when this context is not
                                // an Activity.
                                intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                // WhatsApp could not be opened: fall back to the system share sheet
                                val link = createdOrder.claim_url
                                    ?: createdOrder.viral_url?.takeIf { url ->
                                        url.contains("vendor-claim") || url.contains("invite-shop")
                                    }
                                    ?: AppConfig.getWebUrl("/invite-shop")
                                try {
                                    val fallback = Intent(Intent.ACTION_SEND)
                                    fallback.type = "text/plain"
                                    fallback.putExtra(
                                        Intent.EXTRA_TEXT,
                                        link.ifBlank { "DigiParchi order #${createdOrder.id} placed. Open Partner app to accept." }
                                    )
                                    context.startActivity(Intent.createChooser(fallback, "Share store claim link"))
                                } catch (shareError: Exception) {
                                    // When the share sheet also fails, the error text gives the
                                    // link if there is one. The order still stands, and navigation
                                    // below still runs.
                                    errorMessage = if (link.isNotBlank()) {
                                        "Order placed. WhatsApp unavailable — copy claim link: $link"
                                    } else {
                                        "Order placed, but WhatsApp could not be opened. Share the claim link from Order Tracking."
                                    }
                                }
                            }
                        }
                        // Runs after the invite attempt whatever its outcome, and also for
                        // registered retailers.
                        onOrderPlaced(createdOrder.id)
                    }
                } else if (response.code() == 409) {
                    // A 409 means the order already exists. The id is read as JSON first: for a
                    // body of {"order_id": 57}, optInt gives 57. A missing key gives -1, which
                    // becomes null.
                    val errBody = response.errorBody()?.string().orEmpty()
                    val existingId = try {
                        val json = JSONObject(errBody)
                        json.optInt("order_id", -1).takeIf { it > 0 }
                    } catch (e: Exception) {
                        // This regex runs only when the body is not valid JSON, so a JSON body
                        // without order_id never reaches it.
                        Regex("\"order_id\"\\s*:\\s*(\\d+)").find(errBody)?.groupValues?.getOrNull(1)?.toIntOrNull()
                    }
                    // With a usable id, the draft is cleared and the screen navigates to that
                    // order as if it had just been placed.
                    if (existingId != null && existingId > 0) {
                        sessionManager.clearParchiDraft()
                        onOrderPlaced(existingId)
                    } else {
                        errorMessage = "Order already placed. Please check My Orders."
                    }
                } else {
                    // Reading the error body can throw, and a failed read passes null to the
                    // message helper.
                    val errBody = try {
                        response.errorBody()?.string()
                    } catch (e: Exception) {
                        null
                    }
                    // The server body and status code go to ApiErrorMessages, with the generic
                    // text as its fallback.
                    errorMessage = ApiErrorMessages.from(errBody, response.code(), "Order creation failed. Please try again.")
                }
            } catch (e: Exception) {
                // Exceptions from the request or its handling are shown by their localized
                // message, or a generic network error if there is none.
                errorMessage = e.localizedMessage ?: "Network connection error"
            } finally {
                isSubmitting = false
            }
        }
    }

    // Keyed on paymentMode, so the credit check runs again each time khata is selected. The check
    // is launched on the screen's scope, so switching away does not cancel one already running.
    LaunchedEffect(paymentMode) { if (paymentMode == "khata") checkKhata() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "Checkout", color = Slate100, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Slate100
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Slate900)
            )
        },
        containerColor = Slate950,
        bottomBar = {
            // Error message and the order button
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
                // The current error, if any, sits directly above the button and clears when a
                // valid submit starts.
                errorMessage?.let { message ->
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
                Button(
                    onClick = { submitOrder() },
                    enabled = !isSubmitting,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The spinner replaces the label while a create request is in flight.
                    if (isSubmitting) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Text(text = "Place Order", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 20.dp)
        ) {
            // Store details
            item {
            // The store header gets the resolved country code instead of the raw storeCountryCode.
            checkoutStoreHeader(
                    storeName = storeName,
                    retailerPhone = retailerPhone,
                    resolvedCountryCode = resolvedCountryCode,
                    category = category
            )
            }

            // Fulfillment selector
            item {
            // The chosen value comes back through the lambda and drives both the address section
            // below and the landmark check in submitOrder.
            checkoutFulfillmentSection(fulfillmentType = fulfillmentType) { fulfillmentType = it }
            }

            // Delivery address & landmark (delivery only)
            if (fulfillmentType == "delivery") {
                item {
                checkoutAddressSection(
                    landmarkText = landmarkText,
                    addressText = addressText,
                    onLandmarkChange = { landmarkText = it },
                    onAddressChange = { addressText = it }
                )
                }
            } else {
                item {
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }

            // Payment selection
            item {
            // The khata lock and status shown here are the same values submitOrder uses to refuse
            // a credit order.
            checkoutPaymentSection(
                    showUpiOption = showUpiOption,
                    fulfillmentType = fulfillmentType,
                    paymentMode = paymentMode,
                khataStatusMsg = khataStatusMsg,
                    isKhataLocked = isKhataLocked,
                onPaymentModeChange = { paymentMode = it }
            )
            }

            // Summary of selected items
            item {
            // Gets the same items and rawText that submitOrder sends, so the summary reflects the
            // request.
            checkoutItemsSection(items = items, storeName = storeName, category = category, fulfillmentType = fulfillmentType, rawText = rawText, paymentMode = paymentMode)
            }

            item {
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Selection changes the border width and colour, the container tint, and the icon and title
 * colours. The caller's modifier comes first, so its size and layout apply outside the border and
 * the click area.
 */
@Composable
fun FulfillmentOptionCard(
    title: String,
    subtitle: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The border and the card use the same 16dp corner shape, so the outline follows the card's
    // edge.
    Card(
        modifier = modifier
            .border(
                width = if (isSelected) 1.5.dp else 1.dp,
                color = if (isSelected) IndigoLight else CardBorderDark,
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) IndigoPrimary.copy(alpha = 0.25f) else Slate800
        )
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (isSelected) IndigoLight else Slate400
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = if (isSelected) Slate100 else Slate300
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = Slate400,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * A full-width selectable row. Tapping the card or its radio button calls the same onClick, so
 * both select the option the same way.
 */
@Composable
fun PaymentOptionRow(
    title: String,
    subtitle: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                if (isSelected) 1.5.dp else 1.dp,
                if (isSelected) IndigoLight else CardBorderDark,
                RoundedCornerShape(14.dp)
            )
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) IndigoPrimary.copy(alpha = 0.2f) else Slate800
        )
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (isSelected) IndigoLight else Slate400
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all the space left over, which pushes the radio
            // button to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = if (isSelected) Slate100 else Slate200
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = Slate400,
                    fontSize = 11.sp
                )
            }
            // The radio only reflects isSelected; it keeps no selection state of its own.
            RadioButton(
                selected = isSelected,
                onClick = onClick,
                colors = RadioButtonDefaults.colors(selectedColor = IndigoLight)
            )
        }
    }
}
