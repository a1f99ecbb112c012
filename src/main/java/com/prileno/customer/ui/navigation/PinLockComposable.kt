/*
 * Shows the PIN lock screen. Unlocking goes to home. Logout clears the session, pending order
 * alerts and the shared packing alert before opening login. Both paths remove pin_lock from the
 * back stack, so back cannot reopen it.
 */
package com.prileno.customer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prileno.customer.push.OrderAlertBus
import com.prileno.customer.ui.auth.PinLockScreen
import com.prileno.customer.utils.SessionManager

internal class PinLockComposable(
    private val navController: NavHostController,
    private val sessionManager: SessionManager,
    private val packingAlert: MutableState<OrderAlertBus.Alert?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onUnlock = remember(navController) {
            {
                navController.navigate("home") {
                    popUpTo("pin_lock") { inclusive = true }
                }
            }
        }
        // Clearing happens before navigating, so login starts with no session and no stale packing
        // alert.
        val onLogout = remember(sessionManager, navController) {
            {
                sessionManager.clearSession()
                OrderAlertBus.clearPending()
                packingAlert.value = null
                navController.navigate("login") { popUpTo("pin_lock") { inclusive = true } }
            }
        }
        PinLockScreen(onUnlockSuccess = onUnlock, onNavigateToLogin = onLogout)
    }
}
