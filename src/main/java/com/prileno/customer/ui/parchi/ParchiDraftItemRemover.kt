/*
 * Callable that removes the draft item at its captured index from the shared observable list.
 */
package com.prileno.customer.ui.parchi

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ParchiDraftItemRemover(
    private val draftItems: SnapshotStateList<ParchiDraftItem>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        draftItems.removeAt(index)
    }
}
