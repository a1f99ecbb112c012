package com.prileno.customer.ui.clean

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable

import com.prileno.customer.utils.PlatformConfig

@Composable
fun LazyItemScope.ContactSupportRowItem(context: Context) {
    // The subtitle comes from PlatformConfig rather than fixed text in this row.
    val publicLabel = PlatformConfig.supportDisplayLabel()
    AccountRow(
        icon = Icons.Filled.SupportAgent,
        title = "Contact support",
        subtitle = publicLabel,
        onClick = {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(PlatformConfig.supportWhatsAppUrl())),
                )
            } catch (_: Exception) {
                // Any failure to launch the link, such as no app handling it, falls back to
                // showing the phone number.
                Toast.makeText(
                    context,
                    "WhatsApp not installed. Support: ${PlatformConfig.supportPhoneDisplay()}",
                    Toast.LENGTH_LONG,
                ).show()
            }
        },
    )
}
