/*
 * Hosts the app's navigation graph and draws two overlays above it: a network-error banner you can
 * tap, and a dialog for packing alerts on orders. One effect sends a logged-out user back to login
 * whenever a protected route is current. Another waits until a route past login and PIN lock is
 * showing, then uses parseDeepLinkUri to turn an incoming link into navigation or an external
 * intent, and reports the link handled. Packing alerts from OrderAlertBus go into one shared state
 * that the PIN-lock screen also receives. The dialog reads that state, and its buttons or
 * respondToSubstitute clear it after moving to order tracking.
 */
package com.prileno.customer.ui.navigation

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.SubstituteRespondRequest
import com.prileno.customer.push.OrderAlertBus
import com.prileno.customer.ui.khata.CustomerKhataHubScreen
import com.prileno.customer.ui.khata.CustomerStorePassbookScreen
import com.prileno.customer.ui.main.MainBottomNavScreen
import java.net.URLDecoder
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.emeraldLight
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate300
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate900
import com.prileno.customer.ui.theme.slate950
import com.prileno.customer.utils.AppConfig
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// ============ NAVIGATION & RUNTIME ALERTS ============
// Maps an app-scheme or web link to a navigation target; unknown or malformed links give null.
private fun parseDeepLinkUri(uriString: String): DeepLinkTarget? {
    // The whole parse sits inside the try, so any exception from URI or string handling yields
    // null instead of crashing.
    return try {
        val uri = Uri.parse(uriString)
        val host = uri.host.orEmpty()
        // A link qualifies if its host contains "app.example" or it uses the digiparchi scheme.
        // The check below also accepts links where "app.example" appears anywhere in the string,
        // such as inside a query value.
        val digiHost = host.contains("app.example", ignoreCase = true) ||
            uriString.startsWith("digiparchi://", ignoreCase = true)
        if (!digiHost && !uriString.contains("app.example", ignoreCase = true)) {
            null
        } else {
            // Blank segments are dropped so that doubled slashes do not shift the positions read
            // below.
            val segments = uri.pathSegments.filter { it.isNotBlank() }
            val (kind, rest) = when {
                uriString.startsWith("digiparchi://", ignoreCase = true) &&
                    host.equals("store", ignoreCase = true) -> "store" to segments
                uriString.startsWith("digiparchi://", ignoreCase = true) &&
                    host.equals("order", ignoreCase = true) -> "order" to segments
                uriString.startsWith("digiparchi://", ignoreCase = true) &&
                    host.equals("billing", ignoreCase = true) -> "billing" to segments
                segments.isNotEmpty() -> segments[0].lowercase() to segments.drop(1)
                else -> return null
            }
            when (kind) {
                "order" -> {
                    // /order/slip/15, /order/15 and /order?id=15 all give 15. A non-numeric, zero
                    // or negative id becomes null, so no target is produced.
                    val orderId = when {
                        rest.size >= 2 && rest[0].equals("slip", ignoreCase = true) ->
                            rest[1].toIntOrNull()
                        rest.isNotEmpty() -> rest[0].toIntOrNull()
                        else -> uri.getQueryParameter("id")?.toIntOrNull()
                    }?.takeIf { it > 0 }
                    orderId?.let { DeepLinkTarget.OrderTrack(it) }
                }
                "store" -> {
                    // The id query parameter is read only when the first segment is missing or not
                    // a number.
                    val storeId = rest.getOrNull(0)?.toIntOrNull()
                        ?: uri.getQueryParameter("id")?.toIntOrNull()
                    val slugOrWa = rest.getOrNull(1)
                    // A second segment of "wa" selects the WhatsApp handoff, which keeps the whole
                    // original link. Any other second segment is treated as a name slug.
                    if (storeId == null || storeId <= 0) null
                    else if (slugOrWa.equals("wa", ignoreCase = true)) {
                        DeepLinkTarget.StoreWhatsApp(uriString)
                    } else {
                        // Hyphens become spaces, repeated spaces collapse, and each word's first
                        // character is capitalised, so "fresh-mart" becomes "Fresh Mart".
                        val slugName = slugOrWa
                            ?.replace('-', ' ')
                            ?.split(' ')
                            ?.filter { it.isNotBlank() }
                            ?.joinToString(" ") { part -> part.replaceFirstChar { it.uppercase() } }
                            ?.takeIf { it.isNotBlank() }
                        // The name comes first from the name query parameter, then from the slug,
                        // then from a placeholder such as "Store #7". Category defaults to
                        // "Grocery". AppNavigation prefers server values over both.
                        val storeName = uri.getQueryParameter("name") ?: slugName ?: "Store #$storeId"
                        val category = uri.getQueryParameter("category") ?: "Grocery"
                        DeepLinkTarget.Store(storeId, storeName, category)
                    }
                }
                "billing" -> DeepLinkTarget.Billing
                else -> null
            }
        }
    } catch (_: Exception) { null }
}

/**
 * Root composable. The deep-link effect reruns on every route change while deepLinkUri is
 * non-null, so the same link is acted on again unless the caller clears it once onDeepLinkHandled
 * fires.
 */
@Composable
fun AppNavigation(
    sessionManager: SessionManager,
    deepLinkUri: String? = null,
    onDeepLinkHandled: () -> Unit = {}
) {
    val navController = rememberNavController()
    // A non-null value shows the warning banner drawn after the NavHost.
    val networkError by AppConfig.networkErrorEvent.collectAsState()
    val isLoggedIn by sessionManager.isLoggedInFlow.collectAsState()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the destination's route pattern, for example "order_track/{orderId}", not the
    // filled-in path. It is null until the NavHost has set its graph, which is why the checks
    // below treat null like an auth screen.
    val currentRoute = navBackStackEntry?.destination?.route

    // Remembered, so the start route is picked only once. A logged-in user passes the PIN lock
    // first, and a later logout is handled by the redirect effect, not here.
    val startDestination = remember { if (sessionManager.isLoggedIn()) "pin_lock" else "login" }

    // The State object is kept as well as the delegate so it can be handed to PinLockComposable
    // and PackingAlertCollector. Both then write to the same state the dialog reads.
    val packingAlertState = remember { mutableStateOf<OrderAlertBus.Alert?>(null) }
    var packingAlert by packingAlertState
    // Stops double submission. The Accept and Reject buttons are disabled while it is true.
    var substituteBusy by remember { mutableStateOf(false) }
    val alertScope = androidx.compose.runtime.rememberCoroutineScope()
    val appContext = androidx.compose.ui.platform.LocalContext.current

    // Reruns whenever the login flag or the route changes. Every route except "login" counts as
    // protected, pin_lock included. popUpTo(0) with inclusive clears the whole back stack, so Back
    // cannot return to a signed-in screen.
    LaunchedEffect(isLoggedIn, currentRoute) {
        val isProtected = currentRoute != null &&
            currentRoute != "login"
        if (!isLoggedIn && isProtected) {
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // Keyed on the route as well, so a link that arrives during login or PIN lock waits. When the
    // user reaches a main screen the effect reruns and acts on it.
    LaunchedEffect(deepLinkUri, currentRoute) {
        val uri = deepLinkUri ?: return@LaunchedEffect
        if (currentRoute == null || currentRoute == "login" || currentRoute == "pin_lock") {
            return@LaunchedEffect
        }
        // Billing links and links that do not parse do nothing here, but onDeepLinkHandled still
        // runs for them.
        when (val target = parseDeepLinkUri(uri)) {
            is DeepLinkTarget.OrderTrack -> {
                navController.navigate(AppRoutes.orderTrack(target.orderId)) {
                    launchSingleTop = true
                }
            }
            is DeepLinkTarget.Store -> {
                try {
                    // Looks the store up in the full list so the server's name and category win
                    // over the link's hints. A failed response has a null body, so the link's
                    // values are used.
                    val retailer = NetworkModule.apiService.getStores().body()?.stores
                        ?.firstOrNull { it.id == target.storeId }
                    val storeName = retailer?.name ?: target.storeName
                    val category = retailer?.category ?: target.category
                    navController.navigate(
                        AppRoutes.parchiMaker(target.storeId, storeName, category)
                    )
                } catch (e: CancellationException) {
                    // A route change restarted this effect, and the restarted run takes the link.
                    throw e
                } catch (_: Exception) {
                    // Any other failure still opens the order maker, using only what the link
                    // carried.
                    navController.navigate(
                        AppRoutes.parchiMaker(target.storeId, target.storeName, target.category)
                    )
                }
            }
            is DeepLinkTarget.StoreWhatsApp -> {
                // The selector makes the system choose the handling app as it would for a
                // browsable VIEW of an https: URI, while the original link is still what gets
                // delivered. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not
                // an Activity.
                try {
                    val intentUri = Uri.parse(target.uriString)
                    val intent = Intent(Intent.ACTION_VIEW, intentUri).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        selector = Intent(Intent.ACTION_VIEW).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            data = Uri.parse("https:")
                        }
                    }
                    navController.context.startActivity(intent)
                } catch (_: Exception) {
                    // If the first launch throws, a plain VIEW intent is tried. If that also
                    // throws, the link is dropped silently.
                    try {
                        navController.context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(target.uriString))
                        )
                    } catch (_: Exception) {
                    }
                }
            }
            DeepLinkTarget.Billing,
            null -> Unit
        }
        // Reached for every parsed outcome, after any navigation or intent launch has been issued.
        onDeepLinkHandled()
    }

    // Packing alerts: collected while logged in, and restored whenever we return to a main
    // screen while a pending alert exists.
    LaunchedEffect(isLoggedIn) {
        // Keyed only on the login flag, so collection stops on logout and restarts at the next
        // login. The saved pending alert is restored first, so it shows before any new one
        // arrives.
        if (!isLoggedIn) return@LaunchedEffect
        OrderAlertBus.restorePending()?.let { packingAlert = it }
        // collect suspends for as long as this effect runs, so nothing after it in the block would
        // execute.
        OrderAlertBus.alerts.collect(PackingAlertCollector(packingAlertState))
    }
    // On each move to a non-auth route, a pending alert is restored if none is showing. A dialog
    // closed without clearPending can therefore come back on the next route change, if
    // restorePending still returns it.
    LaunchedEffect(currentRoute) {
        if (currentRoute == null || currentRoute == "login" || currentRoute == "pin_lock") {
            return@LaunchedEffect
        }
        if (packingAlert == null) {
            OrderAlertBus.restorePending()?.let { packingAlert = it }
        }
    }
    // The dialog buttons call this with action "accept" or "reject", which is sent as the request
    // body.
    fun respondToSubstitute(alert: OrderAlertBus.Alert, action: String) {
        // Returns at once while a request is in flight, so repeated taps send one request.
        if (substituteBusy) return
        substituteBusy = true
        // Runs in the composition's scope, so leaving AppNavigation cancels the call. The finally
        // block still resets the busy flag.
        alertScope.launch {
            try {
                val response = NetworkModule.apiService.respondToSubstitute(
                    alert.orderId,
                    alert.itemId,
                    SubstituteRespondRequest(action)
                )
                // On success the pending alert is cleared, the dialog closes and tracking opens. A
                // non-2xx reply only shows a toast and leaves the dialog up for another try.
                if (response.isSuccessful) {
                    Toast.makeText(
                        appContext,
                        if (action == "accept") "Substitute accepted" else "Substitute rejected",
                        Toast.LENGTH_SHORT
                    ).show()
                    OrderAlertBus.clearPending(alert.orderId)
                    packingAlert = null
                    navController.navigate(AppRoutes.orderTrack(alert.orderId)) {
                        launchSingleTop = true
                    }
                } else {
                    Toast.makeText(
                        appContext,
                        "Could not update substitute. Open order to retry.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // A thrown exception shows its message, or a fallback, and leaves the dialog open.
                Toast.makeText(
                    appContext,
                    e.localizedMessage ?: "Network error",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                substituteBusy = false
            }
        }
    }

    // The Box stacks the NavHost, the banner and the dialog, and each later child draws on top.
    Box(modifier = Modifier.fillMaxSize()) {
        NavHost(
            navController = navController,
            startDestination = startDestination
        ) {
            composable("pin_lock") {
                // Each ...Composable factory returns a content lambda, which is invoked right away
                // with this destination's scope and back-stack entry. Only the PIN-lock factory
                // gets the shared alert state.
                PinLockComposable(navController, sessionManager, packingAlertState)(this, it)
            }
            composable("login") {
                LoginComposable(navController)(this, it)
            }

            // Logout clears the session first, then wipes the back stack in the same way as the
            // redirect effect.
            composable("home") {
                MainBottomNavScreen(
                    sessionManager = sessionManager,
                    onNavigateToNewParchi = { id, name, category ->
                        navController.navigate(AppRoutes.parchiMaker(id, name, category))
                    },
                    onNavigateToOrderTrack = { navController.navigate(AppRoutes.orderTrack(it)) },
                    onNavigateToKhataPassbook = { id, name -> navController.navigate(AppRoutes.khataPassbook(id, name)) },
                    onLogout = {
                        sessionManager.logout()
                        navController.navigate(AppRoutes.LOGIN) { popUpTo(0) { inclusive = true } }
                    }
                )
            }

            // The pending-count callback is ignored on this route.
            composable("khata_hub") {
                CustomerKhataHubScreen(
                    onOpenPassbook = { id, name -> navController.navigate(AppRoutes.khataPassbook(id, name)) },
                    onPendingCountChanged = {}
                )
            }

            // The store name segment arrives URL-encoded and is decoded as UTF-8 here. A missing
            // retailerId becomes 0.
            composable(
                "khata_passbook/{retailerId}/{storeName}",
                arguments = listOf(
                    navArgument("retailerId") { type = NavType.IntType },
                    navArgument("storeName") { type = NavType.StringType }
                )
            ) { entry ->
                CustomerStorePassbookScreen(
                    retailerId = entry.arguments?.getInt("retailerId") ?: 0,
                    storeNameHint = URLDecoder.decode(entry.arguments?.getString("storeName").orEmpty(), "UTF-8"),
                    onBack = { navController.popBackStack() }
                )
            }

            // AppRoutes.parchiMaker must fill all three segments in this order, or navigation will
            // not match this pattern.
            composable(
                "parchi_maker/{retailerId}/{storeName}/{category}",
                arguments = listOf(
                    navArgument("retailerId") { type = NavType.IntType },
                    navArgument("storeName") { type = NavType.StringType },
                    navArgument("category") { type = NavType.StringType }
                )
            ) {
                ParchiMakerComposable(navController)(this, it)
            }

            composable("checkout") {
                CheckoutComposable(sessionManager, navController)(this, it)
            }

            // The orderId path is built by AppRoutes.orderTrack. Deep links, the alert dialog and
            // a successful substitute reply all arrive here.
            composable(
                "order_track/{orderId}",
                arguments = listOf(navArgument("orderId") { type = NavType.IntType })
            ) {
                OrderTrackingComposable(navController)(this, it)
            }
        }

        // Shown while the error event is non-null. A tap anywhere on the banner calls
        // clearNetworkError, and "DISMISS" is only a label.
        if (networkError != null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, top = 40.dp, end = 16.dp, bottom = 0.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                Surface(
                    modifier = Modifier.clickable { AppConfig.clearNetworkError() },
                    shape = RoundedCornerShape(12.dp),
                    color = amberWarning,
                    shadowElevation = 8.dp
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("⚠️ ", fontSize = 14.sp)
                        Text(
                            text = networkError ?: "Network connection unstable",
                            color = slate950,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            text = "DISMISS",
                            color = slate900,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
        }

        // App-root alert: show when there is a pending alert (live or restored) and we are not on an auth/lock screen.
        val alert = packingAlert
        // The dialog is hidden on auth screens but the state is kept, so it appears once the user
        // leaves the PIN lock.
        if (alert != null && currentRoute != "login" && currentRoute != "pin_lock") {
            val isSubstituteAlert = alert.type == "substitute_suggested"
            // Accept and Reject appear only for substitute alerts with a positive itemId. A
            // substitute_suggested alert with itemId 0 falls back to the OPEN ORDER button.
            val canRespond = isSubstituteAlert && alert.itemId > 0
            // Tapping outside or pressing Back clears only the local state, not the pending alert
            // in OrderAlertBus.
            AlertDialog(
                onDismissRequest = { packingAlert = null },
                confirmButton = {
                    if (canRespond) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(
                                onClick = { respondToSubstitute(alert, "reject") },
                                enabled = !substituteBusy,
                                shape = RoundedCornerShape(12.dp)
                            ) { Text("Reject") }
                            Button(
                                onClick = { respondToSubstitute(alert, "accept") },
                                enabled = !substituteBusy,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = emeraldSuccess)
                            ) { Text("Accept") }
                        }
                    } else {
                        // Opens tracking, then clears both the pending alert and the local state,
                        // so the restore effect will not show it again.
                        Button(
                            onClick = {
                                val oid = alert.orderId
                                navController.navigate(AppRoutes.orderTrack(oid)) {
                                    launchSingleTop = true
                                }
                                OrderAlertBus.clearPending(oid)
                                packingAlert = null
                            },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = emeraldSuccess)
                        ) {
                            Text("OPEN ORDER")
                        }
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        navController.navigate(AppRoutes.orderTrack(alert.orderId)) {
                            launchSingleTop = true
                        }
                        packingAlert = null
                    }) { Text(if (canRespond) "View order" else "DISMISS") }
                },
                title = {
                    Text(
                        if (isSubstituteAlert) "Action needed · Substitute" else "Item Out of Stock",
                        color = slate100,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = "Order #${alert.orderId}",
                            color = emeraldLight,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The unavailable-item line is left out when the alert has no item name.
                        if (alert.itemName.isNotBlank()) {
                            Text(
                                text = "Unavailable: ${alert.itemName}",
                                color = amberWarning,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // For a substitute with a name, the price is appended only when present,
                        // for example "Suggested: Toned Milk @ ₹32". Otherwise the alert body is
                        // shown, with a default sentence when it is blank.
                        if (isSubstituteAlert && alert.substituteName.isNotBlank()) {
                            Text(
                                text = buildString {
                                    append("Suggested: ${alert.substituteName}")
                                    if (alert.substitutePrice.isNotBlank()) {
                                        append(" @ ₹${alert.substitutePrice}")
                                    }
                                },
                                color = slate100,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        } else {
                            Text(
                                text = alert.body.ifBlank { "An item on your order is out of stock." },
                                color = slate300,
                                fontSize = 13.sp
                            )
                        }
                        // The guidance text appears only alongside the Accept and Reject buttons.
                        if (canRespond) {
                            Text(
                                text = "Accept to keep the order moving, or reject to drop this line.",
                                color = slate400,
                                fontSize = 12.sp
                            )
                        }
                    }
                },
                shape = RoundedCornerShape(20.dp),
                containerColor = slate900
            )
        }
    }
}
