/*
 * Sends the entered PIN to the recovery-code endpoint and reports only through the passed states:
 * a non-blank code is saved and revealed, otherwise err is set.
 */
package com.prileno.customer.ui.clean

import androidx.compose.runtime.MutableState

import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.GenerateRecoveryCodeRequest
import com.prileno.customer.utils.SessionManager

internal suspend fun generateRecoveryCodeAction(
    sessionManager: SessionManager,
    pin: MutableState<String>,
    revealedKey: MutableState<String?>,
    showRecoveryDialog: MutableState<Boolean>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val rec = NetworkModule.apiService.generateRecoveryCode(
            GenerateRecoveryCodeRequest(pin = pin.value),
        )
        // A successful status whose code is missing or blank still counts as failure.
        if (rec.isSuccessful && !rec.body()?.recovery_code.isNullOrBlank()) {
            val code = rec.body()!!.recovery_code.trim()
            sessionManager.saveRecoveryCode(code)
            revealedKey.value = code
            // The dialog closes only on success, so after an error it stays open for another try.
            showRecoveryDialog.value = false
        } else {
            // A 401 means the PIN was rejected; every other status gets the generic message.
            err.value = if (rec.code() == 401) "PIN is incorrect" else "Could not unlock key"
        }
    } catch (e: Exception) {
        err.value = e.localizedMessage ?: "Network error"
    } finally {
        // Runs on every path, including exceptions, so busy is always cleared.
        busy.value = false
    }
}
