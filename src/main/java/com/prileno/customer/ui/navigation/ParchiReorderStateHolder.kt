package com.prileno.customer.ui.navigation

import com.prileno.customer.ui.parchi.ParchiDraftItem

/**
 * In-memory state for a pending reorder.
 */
object ParchiReorderStateHolder {
    /** Pending raw parchi text. */
    var pendingRawText: String? = null

    /** Pending draft items for the reorder. */
    var pendingReorderItems: List<ParchiDraftItem>? = null
}
