/*
 * Draws the customer bottom bar as one row of four tab items, two on each side of a wider empty
 * gap. Each item compares the shared currentTab state with its own tab to decide selection, and on
 * click writes its tab back into that state, so the caller owns the selection and the row
 * recomposes when it changes. The ledger item also reads khataPendingCount to decide on its badge.
 */
package com.prileno.customer.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MainBottomNavRow(
    currentTab: MutableState<CustomerTab>,
    khataPendingCount: MutableState<Int>,
) {
    // Items weigh 1 each and the spacer 1.1, so after the 6 dp side padding the gap takes 1.1/5.1,
    // about 22% of the width, and each item about 20%.
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceAround
    ) {
        BottomNavItem(
            tab = CustomerTab.HOME,
            isSelected = currentTab.value == CustomerTab.HOME,
            onClick = { currentTab.value = CustomerTab.HOME },
            modifier = Modifier.weight(1f)
        )
        // The badge shows only while the pending count is above zero; zero or negative counts hide
        // it.
        BottomNavItem(
            tab = CustomerTab.KHATA,
            isSelected = currentTab.value == CustomerTab.KHATA,
            onClick = { currentTab.value = CustomerTab.KHATA },
            showBadge = khataPendingCount.value > 0,
            modifier = Modifier.weight(1f)
        )
        // Gap in the middle of the bar
        Spacer(Modifier.weight(1.1f))
        BottomNavItem(
            tab = CustomerTab.ORDERS,
            isSelected = currentTab.value == CustomerTab.ORDERS,
            onClick = { currentTab.value = CustomerTab.ORDERS },
            modifier = Modifier.weight(1f)
        )
        BottomNavItem(
            tab = CustomerTab.PROFILE,
            isSelected = currentTab.value == CustomerTab.PROFILE,
            onClick = { currentTab.value = CustomerTab.PROFILE },
            modifier = Modifier.weight(1f)
        )
    }
}
