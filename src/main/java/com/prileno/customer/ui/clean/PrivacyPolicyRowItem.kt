/*
 * Renders a Privacy Policy account row inside a lazy list whose tap opens the privacy page built
 * by AppConfig.getWebUrl in whatever app handles it.
 */
package com.prileno.customer.ui.clean

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable

import com.prileno.customer.utils.AppConfig

@Composable
fun LazyItemScope.PrivacyPolicyRowItem(context: Context) {
    AccountRow(
        icon = Icons.Filled.Info,
        title = "Privacy Policy",
        subtitle = "Data & privacy",
        onClick = {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getWebUrl("/privacy"))),
            )
        },
    )
}
