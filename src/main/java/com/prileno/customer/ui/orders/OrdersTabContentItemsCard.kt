/*
 * Builds the card shell for a list item and hands five shared holders to
 * OrdersTabContentItemsCardContent: the coroutine scope, error message, loading flag, order list
 * and visible past-order count. The holders are passed as MutableState objects, not their current
 * values, so the card and the inner content refer to the same instances.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prileno.customer.data.model.OrderFullDto
import com.prileno.customer.ui.theme.RoseError
import com.prileno.customer.ui.theme.Slate900

import kotlinx.coroutines.CoroutineScope

class OrdersTabContentItemsCard(
    private val coroutineScope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val orders: MutableState<List<OrderFullDto>>,
    private val visiblePastOrderCount: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content() { // Card with a rose-tinted border
        // Uses the same padding and 20 dp shape as the empty-state card, but the border is
        // RoseError at 35% alpha instead of CardBorderDark.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 20.dp)
                .border(1.dp, RoseError.copy(alpha = 0.35f), RoundedCornerShape(20.dp)),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Slate900)
        ) {
            // The arguments are positional, so their order must match that constructor's parameter
            // order.
            OrdersTabContentItemsCardContent(
                coroutineScope, errorMessage, isLoading, orders, visiblePastOrderCount
            )
        }
    }
}
