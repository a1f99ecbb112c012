/*
 * Renders the recovery-key account row in a lazy list; tapping only raises the shared dialog flag,
 * and the subtitle shows whether a code is stored.
 */
package com.prileno.customer.ui.clean

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prileno.customer.utils.SessionManager

@Composable
fun LazyItemScope.RecoveryKeyRowItem(
    sessionManager: SessionManager,
    showRecoveryDialog: MutableState<Boolean>,
) {
    // A null, empty or whitespace-only stored code all count as absent, so the subtitle offers
    // generating one.
    val hasStoredKey = !sessionManager.getRecoveryCode().isNullOrBlank()
    AccountRow(
        icon = Icons.Filled.Key,
        title = "16-digit recovery key",
        subtitle = if (hasStoredKey) "Tap to view" else "Generate or unlock with your PIN",
        onClick = { showRecoveryDialog.value = true },
    )
}
