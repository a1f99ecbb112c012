/*
 * Hosts the customer's main screen: a tab switcher, a background poll and a store picker for
 * starting a new parchi. MainBottomNavScreen keeps the selected tab, the khata badge count and the
 * picker state in remembered state that the bottom bar, the tab contents and the sheet all read. A
 * LaunchedEffect loop refreshes the khata count every cycle and may raise a substitute alert
 * through OrderAlertBus. Tapping the FAB starts a store load and opens the sheet at once, so the
 * sheet first shows whatever list it already holds and then recomposes when the load finishes.
 * BottomNavItem draws one tab with its selected styling and an optional badge dot.
 */
package com.prileno.customer.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.ui.home.HomeTabContent
import com.prileno.customer.ui.khata.CustomerKhataHubScreen
import com.prileno.customer.ui.orders.OrdersTabContent
import com.prileno.customer.ui.profile.ProfileTabContent
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.cardBackgroundDark
import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.ui.theme.emeraldDark
import com.prileno.customer.ui.theme.emeraldLight
import com.prileno.customer.ui.theme.emeraldPrimary
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.slate500
import com.prileno.customer.ui.theme.slate950
import com.prileno.customer.utils.SessionManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Passes navigation callbacks through to the tab contents and the picker. onNavigateToNewParchi
 * takes a retailer id, a store name and a category. The khata passbook callback defaults to a
 * no-op, so callers may leave it out.
 */
@Composable
fun MainBottomNavScreen(
    sessionManager: SessionManager,
    onNavigateToNewParchi: (Int, String, String) -> Unit,
    onNavigateToOrderTrack: (Int) -> Unit,
    onNavigateToKhataPassbook: (Int, String) -> Unit = { _, _ -> },
    onLogout: () -> Unit
) {
    // This uses remember rather than rememberSaveable, so the selection resets to HOME whenever
    // the activity is recreated.
    var currentTab by remember { mutableStateOf(CustomerTab.HOME) }

    // ── Shared overview state (badge counts) ─────────────────────────────
    // pendingKhataCount drives the amber dot on the KHATA tab.
    var pendingKhataCount by remember { mutableStateOf(0) }
    // Kept only so LocationHelper can look up the last known location when the picker loads
    // stores.
    val context = androidx.compose.ui.platform.LocalContext.current
    // This scope belongs to this composition, so any store load still running is cancelled when
    // the screen leaves composition.
    val fabCoroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    var showStorePicker by remember { mutableStateOf(false) }
    // This list starts empty. The sheet shows it, and onStoreSelected also reads it to find a
    // category for the picked store.
    var storePickerStores by remember { mutableStateOf(listOf<com.prileno.customer.data.model.StoreDto>()) }

    // Loads nearby stores for the picker; on failure the list stays as it was.
    fun loadStoresForFabPicker() {
        // Every tap starts its own coroutine, so loads can overlap; whichever one finishes last
        // sets the list.
        fabCoroutineScope.launch {
            try {
                // The location may be null, for example when no fix is available.
                val loc = com.prileno.customer.utils.LocationHelper.getLastKnownLocation(context)
                // With no location, lat, lng and radius are all sent as null. With a fix, the
                // query asks for stores within a radius of 10.0 around it.
                val res = NetworkModule.apiService.getStores(
                    lat = loc?.lat,
                    lng = loc?.lng,
                    radius = if (loc != null) 10.0 else null
                )
                if (res.isSuccessful) {
                    // A successful response with a null body or null stores clears the list. A
                    // non-successful response leaves the list unchanged.
                    storePickerStores = res.body()?.stores ?: emptyList()
                }
            } catch (_: Exception) { /* silently ignore */ }
        }
    }

    // Keyed on Unit, the loop starts once when the screen enters composition and stops when it
    // leaves. Each pass runs two independent try blocks, so a failure in the khata call does not
    // skip the orders check.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                val res = NetworkModule.apiService.getKhataOverview()
                if (res.isSuccessful) {
                    // A null body sets the count to 0, which hides the amber dot. A non-successful
                    // response keeps the previous count.
                    pendingKhataCount = res.body()?.pending_actions_count ?: 0
                }
            } catch (_: Exception) { /* silently ignore */ }

            // ── Local substitute-suggested safety net ────────────────────
            // Poll the orders list and synthesize an in-app alert if there's
            // a NON-terminal order with `pending_substitute_count > 0`.
            try {
                val ordersRes = NetworkModule.apiService.getOrders()
                if (ordersRes.isSuccessful) {
                    val orders = ordersRes.body()?.orders ?: emptyList()
                    // Only the first matching order, in the order the server returns them, can
                    // raise an alert on each pass.
                    val firstPending = orders.firstOrNull { order ->
                        val pending = order.pending_substitute_count ?: 0
                        // Only "delivered" and "cancelled" rule an order out; any other status,
                        // including one this code does not know, counts as active.
                        pending > 0 &&
                            order.status !in listOf("delivered", "cancelled")
                    }
                    if (firstPending != null) {
                        // Only emit if the bus doesn't already have this
                        // orderId pending — avoids re-firing the sheet on
                        // every 30s tick when the customer is still looking
                        // at the existing one.
                        val existing = com.prileno.customer.push.OrderAlertBus.peekPending()
                        // For example, if the bus already holds order 12 and order 12 is still the
                        // first match, nothing is emitted. If the first match is order 15, the
                        // alert for 15 is emitted.
                        if (existing == null || existing.orderId != firstPending.id) {
                            val msg = "Store suggested a replacement on Order #${firstPending.id}. " +
                                "Open to Accept or Reject."
                            com.prileno.customer.push.OrderAlertBus.emitFromPush(
                                orderId = firstPending.id,
                                type = "substitute_suggested",
                                title = "Substitute Suggested",
                                body = msg,
                                itemName = firstPending.items_summary ?: ""
                            )
                        }
                    }
                }
            } catch (_: Exception) { /* silently ignore */ }

            // The wait begins only after both requests return, so each full cycle takes 30 seconds
            // plus the time the network calls take.
            delay(30_000)
        }
    }

    // The bottom bar floats inside padding plus the navigation-bar inset. The Scaffold's
    // innerPadding keeps the tab content from sliding underneath it.
    Scaffold(
        containerColor = slate950,
        bottomBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .navigationBarsPadding(),
                contentAlignment = Alignment.BottomCenter
            ) {
                // ── Bottom bar ────────────────────────────────────────────────
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .border(
                            width = 1.dp,
                            brush = Brush.verticalGradient(
                                colors = listOf(cardBorderDark, emeraldDark.copy(alpha = 0.35f))
                            ),
                            shape = RoundedCornerShape(28.dp)
                        ),
                    shape = RoundedCornerShape(28.dp),
                    color = cardBackgroundDark,
                    tonalElevation = 0.dp,
                    shadowElevation = 12.dp
                ) {
                    // There are five equal weights: four tabs and a spacer. Each gets one fifth of
                    // the width, and the middle fifth stays empty under the FAB.
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        BottomNavItem(
                            tab = CustomerTab.HOME,
                            isSelected = currentTab == CustomerTab.HOME,
                            onClick = { currentTab = CustomerTab.HOME },
                            modifier = Modifier.weight(1f)
                        )
                        // Only this tab gets a badge. It shows whenever pendingKhataCount is above
                        // zero, whether the count came from the poll or from the khata hub.
                        BottomNavItem(
                            tab = CustomerTab.KHATA,
                            isSelected = currentTab == CustomerTab.KHATA,
                            onClick = { currentTab = CustomerTab.KHATA },
                            showBadge = pendingKhataCount > 0,
                            modifier = Modifier.weight(1f)
                        )
                        // Room for the central FAB.
                        Spacer(modifier = Modifier.weight(1f))
                        BottomNavItem(
                            tab = CustomerTab.ORDERS,
                            isSelected = currentTab == CustomerTab.ORDERS,
                            onClick = { currentTab = CustomerTab.ORDERS },
                            modifier = Modifier.weight(1f)
                        )
                        BottomNavItem(
                            tab = CustomerTab.PROFILE,
                            isSelected = currentTab == CustomerTab.PROFILE,
                            onClick = { currentTab = CustomerTab.PROFILE },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // ── Central Parchi FAB ────────────────────────────────────────
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = (-16).dp)
                ) {
                    // The -16.dp offset lifts the FAB above the bar's top edge. The 3.dp border
                    // uses slate950, the Scaffold container colour, so the button looks cut out of
                    // the bar.
                    Box(
                        modifier = Modifier
                            .size(62.dp)
                            .shadow(
                                elevation = 20.dp,
                                shape = CircleShape,
                                spotColor = emeraldSuccess
                            )
                            .clip(CircleShape)
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(emeraldSuccess, Color(0xFF047857))
                                )
                            )
                            .border(3.dp, slate950, CircleShape)
                            .clickable {
                                // Always open the store picker; the store list
                                // loads in the background.
                                loadStoresForFabPicker()
                                // This is set in the same click as the load, so the sheet opens
                                // without waiting and first shows the current list.
                                showStorePicker = true
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.EditNote,
                                contentDescription = "Create list",
                                modifier = Modifier.size(26.dp),
                                tint = slate950
                            )
                            Text(
                                text = "PARCHI",
                                color = slate950,
                                fontSize = 8.5.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 0.6.sp
                            )
                        }
                    }
                }
            }
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Switching tabs removes the previous tab's composable, so any state it held with
            // remember is lost. Returning to that tab rebuilds it.
            when (currentTab) {
                CustomerTab.HOME   -> HomeTabContent(sessionManager, onNavigateToNewParchi, onNavigateToOrderTrack)
                // The hub reports its own pending count back, so the badge updates right away
                // instead of waiting up to 30 seconds for the next poll.
                CustomerTab.KHATA  -> CustomerKhataHubScreen(
                    onOpenPassbook        = onNavigateToKhataPassbook,
                    onPendingCountChanged = { pendingKhataCount = it }
                )
                // The orders tab gets the same parchi callback, so it can start a new list
                // directly, bypassing the picker.
                CustomerTab.ORDERS -> OrdersTabContent(onNavigateToOrderTrack, onNavigateToNewParchi)
                CustomerTab.PROFILE -> ProfileTabContent(sessionManager, onLogout, onNavigateToNewParchi)
            }
        }
    }

    // ── Store picker bottom sheet ────────────────────────────────────────
    // Opens whenever the customer taps the central parchi FAB, regardless of
    // the current tab. Picking a store navigates to a new parchi for that
    // store; the any-shop option passes retailer id 0.
    if (showStorePicker) {
        // The sheet is placed outside the Scaffold, so it overlays whichever tab is showing. Every
        // one of its callbacks clears showStorePicker before doing anything else.
        com.prileno.customer.ui.parchi.StorePickerSheet(
            category = "your area",
            stores = storePickerStores,
            shareText = "",
            onStoreSelected = { retailerId, storeName, _ ->
                showStorePicker = false
                val matchedCategory = storePickerStores
                    .firstOrNull { it.id == retailerId }
                    ?.category
                    ?: "Grocery"
                onNavigateToNewParchi(retailerId, storeName, matchedCategory)
            },
            onCustomStoreSelected = { _, storeName ->
                showStorePicker = false
                onNavigateToNewParchi(0, storeName, "Grocery")
            },
            onDismiss = { showStorePicker = false }
        )
    }
}

/**
 * Draws one equal-width tab: an icon pill above a label. Selection changes the tint, pill fill,
 * border and font weight, and showBadge adds a dot over the pill's corner.
 */
@Composable
fun BottomNavItem(
    tab: CustomerTab,
    isSelected: Boolean,
    onClick: () -> Unit,
    showBadge: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Combined with indication = null, this gives a tap target with no ripple. Remembering it
    // keeps the same source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clickable(
                interactionSource = interactionSource,
                indication = null,    // no ripple
                onClick = { onClick() }
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // When the tab is not selected, the pill has a transparent fill and a 0.dp transparent
        // border. Its padding stays the same, so the icon does not shift when selection changes.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (isSelected) emeraldPrimary.copy(alpha = 0.18f) else Color.Transparent
                )
                .border(
                    width = if (isSelected) 1.dp else 0.dp,
                    color = if (isSelected) emeraldLight.copy(alpha = 0.35f) else Color.Transparent,
                    shape = RoundedCornerShape(12.dp)
                )
                .padding(horizontal = 12.dp, vertical = 4.dp)
        ) {
            Icon(
                imageVector = tab.icon,
                contentDescription = tab.label,
                modifier = Modifier.size(20.dp),
                tint = if (isSelected) emeraldLight else slate500
            )
            // Small amber dot when showBadge is set.
            if (showBadge) {
                // The dot is aligned to the pill's top-end corner and offset 2.dp right and 2.dp
                // up, so it sits partly outside the padded pill.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 2.dp, y = (-2).dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(amberWarning)
                )
            }
        }
        // This 3.dp gap separates the pill from the label. The Column's centred arrangement then
        // places the whole group in the middle of the 64.dp bar.
        Spacer(modifier = Modifier.height(3.dp))
        // The label uses the same text as the icon's contentDescription, tab.label, so the visible
        // text and the accessibility text always match.
        Text(
            text = tab.label,
            color = if (isSelected) emeraldLight else slate500,
            fontSize = 10.5.sp,
            fontWeight = if (isSelected) FontWeight.Black else FontWeight.Medium
        )
    }
}
