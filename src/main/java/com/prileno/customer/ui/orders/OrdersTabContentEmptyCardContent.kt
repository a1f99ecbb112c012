/*
 * Draws the empty state shown inside the card: an emoji in a tinted circle, a bold heading, a
 * centred explanation and one button that starts a new order. A padded column centres every child
 * horizontally, and fixed spacers set the vertical rhythm between them. The button is the only
 * interactive element. Tapping it calls the callback with the fixed arguments 0, "Quick Order" and
 * "Grocery", so this path never passes anything the user chose.
 */
package com.prileno.customer.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.customer.ui.theme.IndigoDark
import com.prileno.customer.ui.theme.IndigoPrimary
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate400

class OrdersTabContentEmptyCardContent(
    private val onNavigateToNewParchi: (Int, String, String) -> Unit
) {
    /**
     * Being a ColumnScope extension, this can only be called where a column scope is the receiver,
     * such as the Card content lambda; the body itself uses no ColumnScope members.
     */
    @Composable
    fun ColumnScope.Content() { // Empty state: emoji circle, texts and a button
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Emoji icon in circle
            Box(
                modifier =  Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(IndigoDark.copy(alpha = 0.3f)),
                contentAlignment = Alignment.Center
            ) { Text("📝", fontSize = 32.sp) }
            // The spacers give gaps of 16, 6 and 20 dp: icon to heading, heading to explanation,
            // and explanation to button.
            Spacer(Modifier.height(16.dp))
            Text(
                "No Orders Yet",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = Slate100
            )
            Spacer(Modifier.height(6.dp))
            // textAlign centres each wrapped line of this longer message; the column's alignment
            // only centres the Text box, so without it the wrapped lines would be left-aligned.
            Text(
                "Create a digital itemized order from nearby stores — Speak or Add Item.",
                fontSize = 12.sp,
                color = Slate400,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(20.dp))
            // ── Button ──────────────────────────────────────
            Button(
                onClick = { onNavigateToNewParchi(0, "Quick Order", "Grocery") },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = IndigoPrimary),
                content = { OrdersTabContentButtonLabel() }
            )
        }
    }
}
