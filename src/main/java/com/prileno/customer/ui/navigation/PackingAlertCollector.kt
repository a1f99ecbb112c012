/*
 * Copies every alert collected from a flow into shared Compose state, each one replacing the last.
 */
package com.prileno.customer.ui.navigation

import androidx.compose.runtime.MutableState
import com.prileno.customer.push.OrderAlertBus
import kotlinx.coroutines.flow.FlowCollector

internal class PackingAlertCollector(
    private val packingAlert: MutableState<OrderAlertBus.Alert?>,
) : FlowCollector<OrderAlertBus.Alert> {
    override suspend fun emit(value: OrderAlertBus.Alert) {
        // PinLockComposable resets this same state to null on logout.
        packingAlert.value = value
    }
}
