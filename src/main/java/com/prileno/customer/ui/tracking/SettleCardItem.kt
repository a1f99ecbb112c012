/*
 * Draws one lazy-list item: a bordered rounded card saying payment is taken at handover. The card
 * shows the given hint and the order's total, formatted with its currency symbol. Both the hint
 * and the order are fixed when the instance is built. The body is an operator extension on
 * LazyItemScope, so it only runs from inside a lazy list's item content.
 */
package com.prileno.customer.ui.tracking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.customer.data.model.OrderFullDto
import com.prileno.customer.utils.CurrencyHelper

internal class SettleCardItem(
    private val settleHint: String,
    private val order: OrderFullDto
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // This 16 dp gap sits outside the Surface, so it separates the card from the item above
        // instead of padding its inside.
        Spacer(Modifier.height(16.dp))
        val shape = RoundedCornerShape(14.dp)
        val stroke = BorderStroke(1.dp, TrackBorder)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            color = TrackCard,
            border = stroke
        ) {
            Column(Modifier.padding(14.dp)) {
                Text("Payment at handover", color = TrackText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(settleHint, color = TrackMuted, fontSize = 12.sp, lineHeight = 17.sp)
                Spacer(Modifier.height(6.dp))
                // The amount comes from the total_amount and currency_symbol of the order held by
                // this instance, so a different order needs a new instance.
                Text(
                    "Amount due: ${CurrencyHelper.format(order.total_amount, order.currency_symbol)}",
                    color = TrackEmerald, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
