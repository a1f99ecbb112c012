/*
 * Renders a support account row inside a lazy list whose tap passes the given Context to
 * openWhatsAppHelp.
 */
package com.prileno.customer.ui.clean

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable

import com.prileno.customer.ui.profile.openWhatsAppHelp
import com.prileno.customer.utils.PlatformConfig

@Composable
fun LazyItemScope.ContactSupportRowItem(context: Context) {
    // The subtitle is read from PlatformConfig on each recomposition instead of being fixed text.
    val publicLabel = PlatformConfig.supportDisplayLabel()
    AccountRow(
        icon = Icons.Filled.SupportAgent,
        title = "Contact support",
        subtitle = publicLabel,
        onClick = { openWhatsAppHelp(context) },
    )
}
