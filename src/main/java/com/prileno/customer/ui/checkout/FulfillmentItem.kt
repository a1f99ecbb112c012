/*
 * Shows the fulfillment choice as a heading and two side-by-side option cards, home delivery and
 * self-pickup. The choice is kept as a plain string in a caller-owned MutableState. Tapping a card
 * writes "delivery" or "pickup", and each card is marked selected when the state equals its
 * string.
 */
package com.prileno.customer.ui.checkout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Moped
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.prileno.customer.ui.theme.slate100

@Composable
internal fun LazyItemScope.FulfillmentPreferenceItem(fulfillmentType: MutableState<String>) {
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        text = "Fulfillment Preference",
        color = slate100,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
    Spacer(modifier = Modifier.height(10.dp))
    // With spacedBy(12dp) and weight 1 on both cards, each card takes half of the row width minus
    // 6dp; on a 360dp row each card is 174dp wide.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Two equally wide option cards; the selected one matches the current fulfillment type
        FulfillmentOptionCard(
            "Home Delivery",
            "Delivered to your doorstep",
            Icons.Default.Moped,
            fulfillmentType.value == "delivery",
            { fulfillmentType.value = "delivery" },
            Modifier.weight(1.0f)
        )
        // Any state value other than "delivery" or "pickup", such as an empty string, leaves both
        // cards unselected until the user taps one.
        FulfillmentOptionCard(
            "Self-Pickup",
            "Packed ready at shop counter",
            Icons.Default.ShoppingBag,
            fulfillmentType.value == "pickup",
            { fulfillmentType.value = "pickup" },
            Modifier.weight(1.0f)
        )
    }
}
