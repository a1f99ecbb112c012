/*
 * Draws the orders tab header: a receipt icon badge, a "My Orders" label with a live count of the
 * orders list, a one-line subtitle and a circular refresh button. The caller owns the four state
 * holders; this header only reads the order count and hands all of them, with the coroutine scope,
 * to ordersTabContentFetchOrders when refresh is tapped. Because the count reads orders.value
 * during composition, the badge updates whenever that state gets a new list.
 */
package com.prileno.customer.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.model.OrderFullDto
import com.prileno.customer.ui.theme.IndigoLight
import com.prileno.customer.ui.theme.IndigoPrimary
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate800
import kotlinx.coroutines.CoroutineScope

@Composable
fun OrdersTabHeader(
    coroutineScope: CoroutineScope,
    orders: MutableState<List<OrderFullDto>>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    visiblePastOrderCount: MutableState<Int>
) {
    // Keyed on coroutineScope only, so the same lambda is kept across recompositions and handed to
    // clickable until the scope changes. It holds the state holders passed in when it was created.
    val refreshClick = remember(coroutineScope) {
        {
            ordersTabContentFetchOrders(coroutineScope, isLoading, errorMessage, orders, visiblePastOrderCount)
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives this group all width the refresh button leaves, and the end padding
        // keeps an 8dp gap, so long text is cut off rather than pushing the button out of the row.
        Row(
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                modifier = Modifier.size(28.dp).clip(CircleShape)
                    .background(IndigoPrimary.copy(alpha = 0.20f)),
                contentAlignment = Alignment.Center
            ) {
                // The null content description marks this icon as decorative; the text beside it
                // carries the meaning.
                Icon(Icons.Default.ReceiptLong, null, Modifier.size(16.dp), tint = IndigoLight)
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(
                        "My Orders", color = Slate400, fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.width(4.dp))
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(4.dp))
                            .background(IndigoPrimary.copy(alpha = 0.18f))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Reads orders.value while composing, so this text recomposes when the
                        // list is replaced: three orders show "3 TOTAL", an empty list shows "0
                        // TOTAL".
                        Text(
                            "${orders.value.size} TOTAL", color = IndigoLight, fontSize = 8.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // With maxLines = 1 and Ellipsis, the subtitle ends in "…" once it reaches the
                // weighted width from the outer group.
                Text(
                    text = "Live status tracking & digital order receipts",
                    color = Slate100, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
        }
        // clickable comes after clip, so the press ripple and the tap area stay inside the 30dp
        // circle.
        Box(
            modifier = Modifier.size(30.dp).clip(CircleShape).background(Slate800)
                .clickable(onClick = refreshClick),
            contentAlignment = Alignment.Center
        ) {
            // The "Refresh" description gives accessibility services a label, since the clickable
            // Box has none of its own.
            Icon(Icons.Default.Refresh, "Refresh", Modifier.size(16.dp), tint = IndigoLight)
        }
    }
}
