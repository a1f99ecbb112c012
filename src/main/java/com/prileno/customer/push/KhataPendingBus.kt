/*
 * Carries khata pending signals as a shared flow of Unit pings, with a type check on push types.
 */
package com.prileno.customer.push

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Emits a ping whenever a khata pending push arrives. */
object KhataPendingBus {
    /**
     * The buffer lets tryEmit succeed without suspending while up to 8 pings are pending; beyond
     * that a ping is dropped.
     */
    private val _pings = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val pings: SharedFlow<Unit> = _pings.asSharedFlow()

    fun ping() {
        _pings.tryEmit(Unit)
    }

    fun isKhataPendingType(type: String): Boolean {
        // Trimming and lowercasing let " Khata_Pending " match.
        val t = type.trim().lowercase()
        return t == "khata_debit_pending" || t == "khata_credit_pending" || t == "khata_pending"
    }
}
