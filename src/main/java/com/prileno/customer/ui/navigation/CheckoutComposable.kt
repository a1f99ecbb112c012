/*
 * Renders the checkout screen from the order draft held in CheckoutStateHolder, which the
 * parchi-maker route fills and saves before navigating here. Placing an order clears that draft
 * and opens order tracking, and back just pops the stack.
 */
package com.prileno.customer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prileno.customer.ui.checkout.CheckoutScreen
import com.prileno.customer.utils.SessionManager

internal class CheckoutComposable(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Restore saved checkout state once if the holder is empty
        remember { CheckoutStateHolder.restoreIfEmpty() }
        val rId = CheckoutStateHolder.retailerId
        val rPhone = CheckoutStateHolder.retailerPhone
        val sName = CheckoutStateHolder.storeName
        val cat = CheckoutStateHolder.category
        val items = CheckoutStateHolder.items
        val raw = CheckoutStateHolder.rawText
        val sCountry = CheckoutStateHolder.storeCountryCode
        // A null order id becomes 0, so orderTrack(0) is opened. The draft is cleared before
        // navigating, and popUpTo("home") without inclusive drops every entry above home, so back
        // from tracking lands on home.
        val onOrderTrack = remember(navController) {
            { orderId: Int? ->
                CheckoutStateHolder.clear()
                navController.navigate(AppRoutes.orderTrack(orderId ?: 0)) {
                    popUpTo("home")
                }
            }
        }
        // The trailing Unit drops popBackStack's Boolean result so the lambda fits a () -> Unit
        // parameter.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        CheckoutScreen(
            retailerId = rId,
            retailerPhone = rPhone,
            storeName = sName,
            category = cat,
            items = items,
            rawText = raw,
            sessionManager = sessionManager,
            storeCountryCode = sCountry,
            onOrderPlaced = onOrderTrack,
            onBack = onBack,
        )
    }
}
