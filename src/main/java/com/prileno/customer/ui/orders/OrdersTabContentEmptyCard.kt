/*
 * Wraps the empty-orders message in a full-width dark card with a 20 dp rounded outline, meant to
 * be emitted as one item of a lazy list. The navigation callback is passed unchanged to
 * OrdersTabContentEmptyCardContent, which draws everything inside the card.
 */
package com.prileno.customer.ui.orders

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prileno.customer.ui.theme.CardBorderDark
import com.prileno.customer.ui.theme.Slate900

class OrdersTabContentEmptyCard(
    private val onNavigateToNewParchi: (Int, String, String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // Border and shape share the same 20 dp corner radius so the outline follows the card's
        // edge. Inside the card's ColumnScope lambda, apply makes the content object the receiver,
        // which lets its ColumnScope extension Content() resolve.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 20.dp)
                .border(1.dp, CardBorderDark, RoundedCornerShape(20.dp)),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Slate900)
        ) { OrdersTabContentEmptyCardContent(onNavigateToNewParchi).apply { Content() } }
    }
}
