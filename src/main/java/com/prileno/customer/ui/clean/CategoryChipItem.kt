/*
 * Draws one chip of a lazy category row as a function object called with the item scope and index.
 * Each chip reads the shared selectedCategory state to choose its colors and writes its own name
 * back on tap, so every chip recomposes with the new highlight.
 */
package com.prileno.customer.ui.clean

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.ui.theme.EmeraldLight
import com.prileno.customer.ui.theme.EmeraldPrimary
import com.prileno.customer.ui.theme.OnMint
import com.prileno.customer.ui.theme.Slate800

/** Category chip; selecting it stores its name as the selected category. */
private class CategoryChipItem(
    private val categories: List<Pair<String, String>>,
    private val selectedCategory: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        // Each category is a pair of name and icon text, and idx must be inside categories or the
        // indexing throws.
        val (name, icon) = categories[idx]
        // Selection is matched by name equality, so two entries with the same name would both show
        // as selected.
        val selected = name == selectedCategory.value
        // Modifier order matters here: clipping comes before the background and clickable, so the
        // fill and the tap ripple stay inside the rounded shape. Padding comes last so that the
        // tap area includes the padded content.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (selected) EmeraldPrimary else Slate800.copy(alpha = 0.8f))
                .border(1.dp, if (selected) EmeraldLight.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                .clickable { selectedCategory.value = name }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(icon, fontSize = 12.sp)
            Spacer(Modifier.width(5.dp))
            Text(
                name,
                color = if (selected) OnMint else SoftInk.copy(alpha = 0.75f),
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
