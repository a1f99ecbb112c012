/*
 * Defines the four customer tabs, each with the label and vector icon used to draw its bottom-bar
 * item.
 */
package com.prileno.customer.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

enum class CustomerTab(val label: String, val icon: ImageVector) {
    HOME("Home", Icons.Default.Home),
    /**
     * The KHATA constant is shown to users under the label Ledger, so its name and its label
     * differ.
     */
    KHATA("Ledger", Icons.AutoMirrored.Filled.MenuBook),
    ORDERS("Orders", Icons.AutoMirrored.Filled.ReceiptLong),
    PROFILE("Profile", Icons.Default.Person)
}
