/*
 * Draws the order-items summary header as a lazy-list item, with 20 dp above it and 10 dp below.
 * It reads the item list and writes the add-more dialog flag through state holders handed in by
 * its creator.
 */
package com.prileno.customer.ui.tracking

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prileno.customer.data.model.OrderItemDetailDto

internal class SlipItemsSummaryItem(
    private val statusLc: String,
    private val orderItems: MutableState<List<OrderItemDetailDto>>,
    private val showAddMoreDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(20.dp))
        // Reading orderItems.value here makes the item recompose when the list changes. The click
        // only sets the dialog flag to true and never clears it.
        SlipItemsSummaryHeader(
            itemCount = orderItems.value.size,
            // Items can only be added while the order is still pending
            canAddMore = statusLc == "pending",
            onAddMoreClick = { showAddMoreDialog.value = true }
        )
        Spacer(Modifier.height(10.dp))
    }
}
