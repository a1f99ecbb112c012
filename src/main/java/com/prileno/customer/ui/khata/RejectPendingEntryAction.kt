/*
 * Binds one pending ledger entry and the screen's shared state into a no-argument callback that
 * passes them, with the entry's id and the action string "reject", to respond.
 */
package com.prileno.customer.ui.khata

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prileno.customer.data.model.CustomerKhataOverviewResponse
import com.prileno.customer.data.model.CustomerKhataPendingEntryDto
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance serve directly as a click handler with no arguments.
 */
internal class RejectPendingEntryAction(
    private val entry: CustomerKhataPendingEntryDto,
    private val scope: CoroutineScope,
    private val context: Context,
    private val respondingId: MutableState<Int?>,
    private val onPendingCountChanged: (Int) -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val overview: MutableState<CustomerKhataOverviewResponse?>,
) : () -> Unit {
    override fun invoke() {
        respond(scope, context, respondingId, onPendingCountChanged, isLoading, loadError, overview, entry.id, "reject")
    }
}
