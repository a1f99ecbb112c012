/*
 * Draws one category filter chip as a Compose row with the category's icon text, its name and,
 * when the category has deals, a small rounded count badge. The selected flag switches the text
 * colours, the name's weight and the badge's colours.
 */
package com.prileno.customer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate300

/**
 * All inputs are fixed vals read inside invoke, so showing a changed selection or deal count needs
 * a new instance built with the new values.
 */
internal class HomeTabCategoryChip(
    private val cat: HomeCategoryFilter,
    private val isSelected: Boolean,
    private val dealCount: Int
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(cat.icon, fontSize = 12.sp)
            Spacer(Modifier.width(5.dp))
            // Selection makes the name bold and switches its colour from slate300 to slate100.
            Text(
                text = cat.name,
                color = if (isSelected) slate100 else slate300,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
            // A count of zero or less drops both the spacer and the badge, so only icon and name
            // show; dealCount 3 shows a badge reading 3.
            if (dealCount > 0) {
                Spacer(Modifier.width(5.dp))
                // Selected chips get a translucent white badge with slate100 text, while
                // unselected chips get a faint amberWarning fill with amberWarning text.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (isSelected) Color.White.copy(alpha = 0.25f) else amberWarning.copy(alpha = 0.18f))
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                ) {
                    Text("$dealCount", color = if (isSelected) slate100 else amberWarning, fontSize = 9.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
