/*
 * Builds the item-chip selector for one lazy-list row and wires its callbacks to the shared draft
 * list. Quick-add and quick-remove find a draft by name, ignoring case and surrounding spaces,
 * then change its quantity by the item's default amount. Loading the last slip replaces the whole
 * draft with copies of the saved items. All three callbacks change the same SnapshotStateList, so
 * every view reading it recomposes.
 */
package com.prileno.customer.ui.parchi

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.UUID

internal class ParchiMakerScreenItemChips(
    private val isWholesaleUser: Boolean,
    private val draftItems: SnapshotStateList<ParchiDraftItem>,
    private val context: Context,
    private val currentCategory: MutableState<String>,
    private val usualItems: MutableState<List<QuickGroceryItem>>,
    private val lastParchiItems: MutableState<List<ParchiDraftItem>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ItemChipsSelector(
            currentCat = currentCategory.value,
            isWholesale = isWholesaleUser,
            addedDraftItems = draftItems,
            usualItems = usualItems.value,
            lastSlipCount = lastParchiItems.value.size,
            onLoadSlip = remember(context) {
                {
                    // The lambda is remembered and reads the state when clicked, so emptiness is
                    // checked again here. When there is no last slip, the callback is passed as
                    // null.
                    if (lastParchiItems.value.isNotEmpty()) {
                        // Clearing first makes loading a replacement, not a merge with the current
                        // draft.
                        draftItems.clear()
                        val cloned = lastParchiItems.value.map {
                            // Each copy gets a fresh UUID, so loaded items never share ids with
                            // the stored last slip.
                            it.copy(id = UUID.randomUUID().toString())
                        }
                        draftItems.addAll(cloned)
                        Toast.makeText(
                            context,
                            "Last slip loaded",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }.takeIf { lastParchiItems.value.isNotEmpty() },
            onQuickAdd = remember {
                { item: QuickGroceryItem ->
                    val idx = draftItems.indexOfFirst {
                        // Matching trims and ignores case, so " Rice" and "rice" count as the same
                        // draft.
                        it.itemName.trim().equals(item.name.trim(), ignoreCase = true)
                    }
                    if (idx >= 0) {
                        val old = draftItems[idx]
                        // An existing entry grows, for example 1.5 plus a default of 0.5 gives
                        // 2.0. A new duplicate row is not added.
                        draftItems[idx] = old.copy(quantity = old.quantity + item.defaultQty)
                    } else {
                        draftItems.add(
                            ParchiDraftItem(
                                itemName = item.name,
                                quantity = item.defaultQty,
                                unit = item.defaultUnit
                            )
                        )
                    }
                }
            },
            onQuickRemove = remember {
                { item: QuickGroceryItem ->
                    val idx = draftItems.indexOfFirst {
                        it.itemName.trim().equals(item.name.trim(), ignoreCase = true)
                    }
                    // If no draft matches the name, nothing happens.
                    if (idx >= 0) {
                        val old = draftItems[idx]
                        val newQty = old.quantity - item.defaultQty
                        // An exact zero also removes the item, for example 1.0 minus 1.0. A result
                        // of 0.5 minus 1.0 is -0.5, which removes it as well.
                        if (newQty <= 0.0) {
                            draftItems.removeAt(idx)
                        } else {
                            draftItems[idx] = old.copy(quantity = newQty)
                        }
                    }
                }
            }
        )
    }
}
