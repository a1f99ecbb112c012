/*
 * Renders the sign-out account row in a lazy list, marked destructive; tapping only sets the
 * shared confirmation flag, so signing out happens wherever that flag is handled.
 */
package com.prileno.customer.ui.clean

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.SignOutRowItem(
    showLogoutConfirm: MutableState<Boolean>,
) {
    AccountRow(
        icon = Icons.AutoMirrored.Filled.Logout,
        title = "Sign out",
        subtitle = "Sign in again anytime",
        onClick = { showLogoutConfirm.value = true },
        destructive = true,
    )
}
