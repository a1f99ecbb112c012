/*
 * Callable that cleans up an edited draft item and writes it back into the shared list at the
 * index captured when it was created.
 */
package com.prileno.customer.ui.parchi

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ParchiDraftItemUpdater(
    private val draftItems: SnapshotStateList<ParchiDraftItem>,
    private val index: Int
) : (ParchiDraftItem) -> Unit {
    override fun invoke(updated: ParchiDraftItem) {
        // Non-finite quantities fall back to 1, non-positive ones to a quarter unit
        val safeQty = when {
            updated.quantity.isNaN() || updated.quantity.isInfinite() -> 1.0
            updated.quantity <= 0.0 -> 0.25
            else -> updated.quantity
        }
        // Only leading whitespace is trimmed, so a trailing space typed mid-edit is kept. The
        // whole slot is replaced, and the write goes to the captured index even if the list has
        // shifted since.
        draftItems[index] = updated.copy(
            itemName = updated.itemName.trimStart(),
            quantity = safeQty
        )
    }
}
