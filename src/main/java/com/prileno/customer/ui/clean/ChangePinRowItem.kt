/*
 * Renders a lock-icon account row inside a lazy list; tapping only sets the shared flag to true,
 * so the caller owns showing and dismissing the PIN dialog.
 */
package com.prileno.customer.ui.clean

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.ChangePinRowItem(
    showPinDialog: MutableState<Boolean>,
) {
    AccountRow(
        icon = Icons.Filled.Lock,
        title = "Change 4-digit PIN",
        subtitle = "Used to unlock DigiParchi",
        onClick = { showPinDialog.value = true },
    )
}
