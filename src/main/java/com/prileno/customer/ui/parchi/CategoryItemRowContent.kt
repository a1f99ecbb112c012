/*
 * Draws one row of a quick grocery list: an icon tile, the item name and a price badge on the
 * left, and on the right either a "Tap to Add" button or a minus/quantity/plus stepper. The
 * isAdded flag alone decides which right-hand control appears, while matchingDraft supplies the
 * quantity shown in both the badge and the stepper. The row keeps no state of its own. Taps go out
 * through onItemSelected for both the first add and each increment, and through onItemDecremented
 * for the minus, so the caller must update its draft list and recompose the row with fresh isAdded
 * and matchingDraft values.
 */
package com.prileno.customer.ui.parchi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.ui.theme.EmeraldSuccess
import com.prileno.customer.ui.theme.IndigoPrimary
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.ui.theme.SlateGray900

/**
 * Stateless row whose layout depends on isAdded and whose count comes from matchingDraft, so
 * callers must keep the two consistent with each other.
 */
@Composable
internal fun CategoryItemRow(
    item: QuickGroceryItem,
    isAdded: Boolean,
    matchingDraft: ParchiDraftItem?,
    onItemSelected: (QuickGroceryItem) -> Unit,
    onItemDecremented: (QuickGroceryItem) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The left group takes weight 1f, so a long name uses only the leftover width and the
        // right-hand control keeps its natural size.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(Slate900),
                contentAlignment = Alignment.Center
            ) {
                // A blank icon string falls back to a fixed glyph, so the 36dp tile is never
                // empty.
                Text(
                    text = if (item.icon.isNotBlank()) item.icon else "\uD83D\uDCE6",
                    fontSize = 18.sp
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    item.name,
                    color = Slate100,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The badge background turns to a translucent green once the item is added, and
                // the text colour below follows the same flag.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = if (isAdded) EmeraldSuccess.copy(alpha = 0.2f) else Slate900
                ) {
                    Text(
                        if (isAdded && matchingDraft != null) {
                            // Whole-number quantities drop their decimals: 2.0 gives "2", so the
                            // badge reads "2x " followed by the formatted price and unit, while
                            // 1.5 stays "1.5".
                            val qtyStr = if (matchingDraft.quantity % 1.0 == 0.0) matchingDraft.quantity.toInt().toString() else matchingDraft.quantity.toString()
                            "${qtyStr}x ${formatQuickGroceryPrice(item.price)}${item.unit}"
                        } else {
                            formatQuickGroceryPrice(item.price) + item.unit
                        },
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                        color = if (isAdded) EmeraldSuccess else Slate400,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        if (isAdded) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Slate900)
                    .border(1.dp, EmeraldSuccess.copy(alpha = 0.6f), RoundedCornerShape(8.dp)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The minus reports the item to onItemDecremented, and the row sets no lower
                // bound, so the caller decides what happens when the count would reach zero.
                Box(
                    modifier = Modifier.size(32.dp).clickable { onItemDecremented(item) },
                    contentAlignment = Alignment.Center
                ) {
                    Text("-", color = EmeraldSuccess, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // This uses the same formatting as the badge, but matchingDraft is forced non-null
                // here, so isAdded being true requires that a matching draft was passed.
                val qtyStr = if (matchingDraft!!.quantity % 1.0 == 0.0) matchingDraft.quantity.toInt().toString() else matchingDraft.quantity.toString()
                Text(qtyStr, modifier = Modifier.padding(horizontal = 6.dp), color = Slate100, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The plus calls onItemSelected, the same callback as the first add, so the caller
                // treats a repeated selection of an item already added as an increment.
                Box(
                    modifier = Modifier.size(32.dp).clickable { onItemSelected(item) },
                    contentAlignment = Alignment.Center
                ) {
                    Text("+", color = EmeraldSuccess, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            // When the item is not added, a single button replaces the stepper, and its tap goes
            // through onItemSelected just as the plus does.
            Button(
                onClick = { onItemSelected(item) },
                modifier = Modifier.height(32.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = IndigoPrimary),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
            ) {
                Text("Tap to Add", color = SlateGray900, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
