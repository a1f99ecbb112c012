/*
 * Declares the four buyer tabs, each pairing a displayed label with a Material icon, and the
 * declaration order gives their order in entries.
 */
package com.prileno.customer.ui.clean

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.ui.graphics.vector.ImageVector

private enum class BuyerTab(val label: String, val icon: ImageVector) {
    SHOPS("Shops", Icons.Default.Home),
    ORDERS("Orders", Icons.Default.ReceiptLong),
    KHATA("Ledger", Icons.AutoMirrored.Filled.MenuBook),
    ME("Me", Icons.Default.Person),
}
