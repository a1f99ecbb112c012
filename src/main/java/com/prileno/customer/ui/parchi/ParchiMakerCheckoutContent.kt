/*
 * Renders a checkout bar for a draft item list: a count of named items, with a warning when there
 * are none, beside a button that is enabled only when at least one item has a non-blank name. If a
 * retailer id is set (non-zero), tapping the button turns the named draft items into
 * OrderItemRequest objects and looks up that store's country code in availableStores. It then
 * passes everything to onProceedToCheckout. If the retailer id is 0, tapping only sets
 * showStorePicker to true. The caller owns all the state this reads or writes.
 */
package com.prileno.customer.ui.parchi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.prileno.customer.data.model.OrderItemRequest
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.indigoPrimary
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate600
import com.prileno.customer.ui.theme.slate800

/**
 * This function always passes null for ignoredState and ignoredCity, and always passes a non-null
 * retailerId.
 */
@Composable
internal fun ParchiMakerCheckoutContent(
    draftItems: SnapshotStateList<ParchiDraftItem>,
    retailerId: Int,
    onProceedToCheckout: (
        retailerId: Int?,
        ignoredState: String?,
        retailerName: String,
        category: String,
        items: List<OrderItemRequest>,
        ignoredCity: String?,
        country: String?
    ) -> Unit,
    storeName: String,
    showStorePicker: MutableState<Boolean>,
    availableStores: MutableState<List<StoreDto>>,
    currentCategory: MutableState<String>
) {
    // Whitespace-only names do not count, so three rows where only one has a real name still give
    // true.
    val isReady = draftItems.any { it.itemName.isNotBlank() }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f).padding(end = 10.dp)) {
                // This uses the same filter as isReady and the click handler, so the shown count
                // equals the number of items submitted; for example, 3 rows with 2 named show "2
                // items in list".
                val itemCount = draftItems.count { it.itemName.isNotBlank() }
                // When isReady is false, itemCount is necessarily 0, so the fixed text matches it.
                Text(
                    text = if (isReady) "$itemCount items in list" else "0 items in list",
                    color = slate100,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                if (!isReady) {
                    Text("Add at least 1 item", color = amberWarning, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The button is disabled unless isReady is true, so the click handler only sees lists
            // with at least one named item.
            Button(
                onClick = {
                    if (retailerId != 0) {
                        // Blank-named rows are dropped before mapping. Names and price hints are
                        // trimmed, a blank brand or hint becomes null, a non-blank brand is
                        // trimmed, and the strict-brand flag becomes 1 or 0.
                        val mappedItems = draftItems.filter { it.itemName.isNotBlank() }.map { item ->
                            val validHint = if (item.priceHint.isNotBlank()) item.priceHint.trim() else null
                            com.prileno.customer.data.model.OrderItemRequest(
                                item_name = item.itemName.trim(),
                                quantity_requested = item.quantity,
                                unit = item.unit,
                                brand = item.brand.ifBlank { null }?.trim(),
                                price_hint = validHint,
                                is_strict_brand = if (item.isStrictBrand) 1 else 0,
                                unit_price = item.unitPrice
                            )
                        }
                        // This is null when no loaded store has this id, for example while
                        // availableStores is still empty.
                        val targetCountry = availableStores.value.find { it.id == retailerId }?.country_code
                        // The store name fills the retailerName slot, and the category is read at
                        // click time, so the latest selection is sent.
                        onProceedToCheckout(retailerId, null, storeName, currentCategory.value, mappedItems, null, targetCountry)
                    } else {
                        // No store chosen yet: let the user pick one first.
                        showStorePicker.value = true
                    }
                },
                modifier = Modifier.heightIn(min = 46.dp),
                enabled = isReady,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = indigoPrimary,
                    disabledContainerColor = slate800,
                    disabledContentColor = slate600
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)
            ) {
                ParchiMakerButtonLabel(retailerId)
            }
        }
    }
}
