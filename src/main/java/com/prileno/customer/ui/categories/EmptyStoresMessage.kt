/*
 * Renders the card shown in a lazy list when the selected category has no registered stores, and
 * offers a way to write a slip without picking one. The heading wording depends on the two mutable
 * states, and reading their values during composition redraws the card when either changes. The
 * one button passes the navigation callback store id 0 and the fixed name "Quick list", with the
 * category taken from the current selection.
 */
package com.prileno.customer.ui.categories

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.customer.data.model.IndiaCategory
import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.ui.theme.indigoPrimary
import com.prileno.customer.ui.theme.slate200
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate900

/**
 * Declared on LazyItemScope, so it can only be called from inside an item block of a lazy list.
 */
@Composable
internal fun LazyItemScope.EmptyStoresMessage(
        onNavigateToNewParchi: (storeId: Int, storeName: String, category: String) -> Unit,
        isLocationFiltered: MutableState<Boolean>,
        selectedCategory: MutableState<IndiaCategory>
) {
        // Padding comes before the border, so the outline hugs the card itself rather than the
        // full padded width. The border reuses the card's 16 dp corner shape so that its outline
        // follows the rounded corners.
        Card(
                colors = CardDefaults.cardColors(
                        containerColor = slate900
                ),
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                        .border(1.dp, cardBorderDark, RoundedCornerShape(16.dp))
        ) {
                Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                ) {
                        Text(text = "🏪", fontSize = 36.sp)
                        Spacer(modifier = Modifier.height(8.dp))
                        // For a category named Grocery, a location-filtered list reads "No
                        // registered Grocery store within 10 km yet" (singular). Otherwise it
                        // reads "No registered Grocery stores online yet" (plural).
                        val msgText = if (isLocationFiltered.value) "No registered ${selectedCategory.value.name} store within 10 km yet"
                                      else "No registered ${selectedCategory.value.name} stores online yet"
                        Text(
                                text = msgText,
                                color = slate200,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                                text = "You can still write your digital slip and pick your regular store by their mobile number!",
                                color = slate400,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(horizontal = 8.dp)
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                        // The click lambda reads selectedCategory when tapped, not when composed,
                        // so it sends whichever category is selected at that moment.
                        Button(
                                onClick = {
                                        onNavigateToNewParchi(0, "Quick list", selectedCategory.value.name)
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary),
                                shape = RoundedCornerShape(10.dp)
                        ) {
                                Text(text = "Write to a manual / local store", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                }
        }
}
