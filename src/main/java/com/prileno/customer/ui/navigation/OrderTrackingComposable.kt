/*
 * Reads the order id argument from the back-stack entry and shows the tracking screen for it, with
 * back popping the stack.
 */
package com.prileno.customer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prileno.customer.ui.tracking.OrderTrackingScreen

internal class OrderTrackingComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle gives 0, and Bundle.getInt also returns 0 for an absent key.
        val oId = backStackEntry.arguments?.getInt("orderId") ?: 0
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        OrderTrackingScreen(orderId = oId, onBack = onBack)
    }
}
