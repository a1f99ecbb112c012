/*
 * Shows the substitution prompt for one out-of-stock order item: an amber warning header, the
 * suggested substitute's name and price, and a row with an accept button and a reject button. The
 * composable keeps no state of its own. It reads only the item's substitute fields and sends each
 * button tap to the matching callback, so the caller decides what accepting or rejecting does.
 */
package com.prileno.customer.ui.tracking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.customer.data.model.OrderItemDetailDto
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.roseError
import com.prileno.customer.ui.theme.slate100

/**
 * The item is not checked for having a substitute, so the prompt renders whatever values the item
 * holds. Each tap calls its callback directly, and any state change must come from the caller's
 * recomposition.
 */
@Composable
internal fun TrackingItemCardColumnContent(
    item: OrderItemDetailDto,
    onAcceptSubstitute: () -> Unit,
    onRejectSubstitute: () -> Unit
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The content description is null because the icon is only decoration. The text beside
            // it carries the meaning for screen readers.
            Icon(
                imageVector = Icons.Default.SwapHoriz,
                contentDescription = null,
                tint = amberWarning,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "Item Out of Stock • Store Suggested Substitute:",
                color = amberWarning,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(4.dp))
        // Both fields go into a Kotlin string template unchanged, with no rounding or currency
        // formatting. If either field is nullable, a null value would appear as the literal text
        // "null".
        Text(
            text = "${item.substitute_name} @ Rs ${item.substitute_price}",
            color = slate100,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons use weight 1f, so they split the row width equally after the 8dp gap.
            // For example, a 300dp row gives each button 146dp.
            Button(
                onClick = onAcceptSubstitute,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = emeraldSuccess),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
            ) {
                androidx.compose.material3.Text("Accept Swap")
            }
            // This button performs no refund itself; it only calls onRejectSubstitute. The
            // outlined style and rose text mark it as the opposite choice to the filled accept
            // button.
            OutlinedButton(
                onClick = onRejectSubstitute,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = roseError),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
            ) {
                androidx.compose.material3.Text("Reject & Refund")
            }
        }
    }
}
