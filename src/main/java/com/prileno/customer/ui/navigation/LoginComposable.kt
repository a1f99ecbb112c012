/*
 * Shows the login screen and, once authentication succeeds, moves to home.
 */
package com.prileno.customer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prileno.customer.ui.auth.LoginScreen

internal class LoginComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onLoggedIn = remember(navController) {
            {
                // inclusive = true also removes the login entry itself, so back from home cannot
                // return to login.
                navController.navigate("home") { popUpTo("login") { inclusive = true } }
            }
        }
        LoginScreen(onAuthSuccess = onLoggedIn)
    }
}
