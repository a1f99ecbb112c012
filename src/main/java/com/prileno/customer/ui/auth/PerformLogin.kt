/*
 * Logs a customer in by launching a coroutine that sends the trimmed phone and PIN from Compose
 * state, plus any FCM token, to the login API. A successful response with a body is stored as the
 * session, and missing country or currency fields are filled from the selected country before
 * onAuthSuccess runs. A failed response is turned into an error message based on the status code
 * or error text. Loading is set at the start and cleared in finally, whatever the outcome.
 */
package com.prileno.customer.ui.auth

import androidx.compose.runtime.MutableState

import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.CustomerCountry
import com.prileno.customer.data.model.LoginRequest
import com.prileno.customer.utils.FcmHelper
import com.prileno.customer.utils.SessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun performLogin(
    scope: CoroutineScope,
    sessionManager: SessionManager,
    selectedCountry: CustomerCountry,
    onAuthSuccess: () -> Unit,
    isLoadingState: Pair<MutableState<Boolean>, (Boolean) -> Unit>,
    errorTextState: Pair<MutableState<String?>, (String?) -> Unit>,
    phoneState: Pair<MutableState<String>, (String) -> Unit>,
    pinState: Pair<MutableState<String>, (String) -> Unit>
) {
    // Only the setters of the loading and error pairs are used, and only the current values of the
    // phone and PIN pairs.
    val (_, setIsLoading) = isLoadingState
    val (_, setErrorText) = errorTextState
    val (phone, _) = phoneState
    val (pin, _) = pinState

    scope.launch {
        setIsLoading(true)
        setErrorText(null)

        try {
            // Send current FCM token along with login
            val fcmToken = FcmHelper.getTokenOrNull()
            // The token is saved before the request, so it stays stored even when the login fails.
            if (fcmToken != null) sessionManager.saveFcmToken(fcmToken)

            val res = NetworkModule.apiService.login(
                LoginRequest(phone.value.trim(), pin.value.trim(), fcmToken)
            )

            if (res.isSuccessful && res.body() != null) {
                val data = res.body()!!
                sessionManager.saveUserSession(
                    data.token, data.user.id, data.user.name, data.user.phone, pin.value.trim(),
                    data.user.address, data.user.landmark, data.user.role ?: "customer",
                    data.user.country_code ?: selectedCountry.code,
                    data.user.currency_code ?: selectedCountry.currencyCode,
                    data.user.currency_symbol ?: selectedCountry.currencySymbol
                )
                onAuthSuccess()
            } else {
                // Reading the body can throw; the empty fallback leaves only the status-code
                // checks to choose the message.
                val errBody = try { res.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
                setErrorText(
                    when {
                        // This branch is checked before 404, and the match ignores case, so a 404
                        // whose body contains "too_many" still shows the lockout message.
                        res.code() == 429 || errBody.contains("TOO_MANY", true) || errBody.contains("30 minutes", true) ->
                            "Too many wrong PIN attempts. Wait 30 minutes or use Forgot PIN."
                        res.code() == 404 ->
                            "No account found with this mobile number."
                        else ->
                            "Invalid credentials. Please verify your 4-digit PIN."
                    }
                )
            }
        } catch (e: Exception) {
            // This also catches exceptions from the token lookup, from saving the session and from
            // onAuthSuccess itself.
            setErrorText("Connection error: ${e.localizedMessage ?: "Failed"}")
        } finally {
            setIsLoading(false)
        }
    }
}
