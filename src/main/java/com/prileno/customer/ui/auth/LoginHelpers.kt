/*
 * Helpers for the login and registration screens. The submit functions call the API and write
 * results back into the caller's MutableState holders; they manage isLoading and errorText
 * themselves, so the screen only reads those states. Registration stores the session first and
 * then either finishes at once or hands over a recovery key for the dialog, which copies the key
 * to the clipboard when shown. The file also has phone-number text formatting, a delayed scroll
 * that brings the PIN row into view, and the recovery-key dialog's title, body and button label.
 */
package com.prileno.customer.ui.auth

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.CustomerCountry
import com.prileno.customer.data.model.RegisterRequest
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate950
import com.prileno.customer.utils.ApiErrorMessages
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The login button's call: [performLogin], returning once it has finished. */
suspend fun submitLogin(
    sessionManager: SessionManager,
    country: CustomerCountry,
    onAuthSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    phone: MutableState<String>,
    pin: MutableState<String>,
) = coroutineScope {
    // Each state goes in paired with a setter lambda that writes back into it. Passing this scope
    // means coroutineScope waits for any coroutine performLogin launches in it before submitLogin
    // returns.
    performLogin(
        this, sessionManager, country, onAuthSuccess,
        isLoading to { isLoading.value = it },
        errorText to { errorText.value = it },
        phone to { phone.value = it },
        pin to { pin.value = it },
    )
}

/**
 * Creates the account from the three registration steps. The session is kept at once; a returned
 * recovery key opens the key dialog, whose acknowledgement then calls onAuthSuccess.
 */
suspend fun submitRegistration(
    sessionManager: SessionManager,
    country: CustomerCountry,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    context: Context,
    onAuthSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    address: MutableState<String>,
    landmark: MutableState<String>,
    phone: MutableState<String>,
    name: MutableState<String>,
    selectedRole: MutableState<String>,
    pin: MutableState<String>,
    q1: MutableState<String>,
    a1: MutableState<String>,
    q2: MutableState<String>,
    a2: MutableState<String>,
    q3: MutableState<String>,
    a3: MutableState<String>,
    recoveryKeySavedAck: MutableState<Boolean>,
    newlyCreatedRecoveryCode: MutableState<String?>,
) {
    // The keyboard is hidden and focus cleared before the network call starts.
    focusManager.clearFocus()
    keyboardController?.hide()
    // Loading goes on and any earlier error is cleared before the request. The finally block turns
    // loading off on every path.
    isLoading.value = true
    errorText.value = null
    try {
        // Text fields are trimmed, but the PIN is sent exactly as typed. A blank address becomes
        // null, while landmark is sent even when empty.
        val res = NetworkModule.apiService.register(
            RegisterRequest(
                name = name.value.trim(),
                phone = phone.value.trim(),
                pin = pin.value,
                address = address.value.trim().ifBlank { null },
                landmark = landmark.value.trim(),
                role = selectedRole.value,
                country_code = country.code,
                q1 = q1.value.trim(), a1 = a1.value.trim(),
                q2 = q2.value.trim(), a2 = a2.value.trim(),
                q3 = q3.value.trim(), a3 = a3.value.trim(),
            )
        )
        // A 2xx status with no parsed body still falls to the error branch.
        val data = res.body()
        if (res.isSuccessful && data != null) {
            // Server values win. A null role, country code, currency code or symbol falls back to
            // the selected role or the chosen country, e.g. a null currency_code stores
            // country.currencyCode. The PIN stored is the one typed locally.
            sessionManager.saveUserSession(
                data.token, data.user.id, data.user.name, data.user.phone, pin.value,
                data.user.address, data.user.landmark, data.user.role ?: selectedRole.value,
                data.user.country_code ?: country.code,
                data.user.currency_code ?: country.currencyCode,
                data.user.currency_symbol ?: country.currencySymbol
            )
            val code = data.recovery_code
            // A missing or blank key finishes registration at once.
            if (code.isNullOrBlank()) {
                onAuthSuccess()
            } else {
                // The key is stored in the session first. The acknowledgement is reset to false
                // before the code is set, so onAuthSuccess waits until the user confirms.
                sessionManager.saveRecoveryCode(code)
                recoveryKeySavedAck.value = false
                newlyCreatedRecoveryCode.value = code
            }
        } else {
            // Reading the error body can throw. That case becomes null, so ApiErrorMessages.from
            // gets only the status code and the fallback text.
            val errBody = try { res.errorBody()?.string() } catch (_: Exception) { null }
            errorText.value = ApiErrorMessages.from(errBody, res.code(), "Registration failed. Please try again.")
        }
    } catch (e: Exception) {
        // Any exception thrown in the try block ends here, including one from saveUserSession, and
        // is shown as a connection error.
        errorText.value = "Connection error: ${e.localizedMessage ?: "Failed"}"
    } finally {
        // This also runs after onAuthSuccess, so loading ends even when the screen moves on.
        isLoading.value = false
    }
}

// This is fire-and-forget. Each call starts its own coroutine in the screen's scope, so
// calling it quickly several times queues several scrolls.
@OptIn(ExperimentalFoundationApi::class)
fun ensurePinVisible(
    coroutineScope: CoroutineScope,
    pinBringIntoView: BringIntoViewRequester,
    scrollState: ScrollState,
) {
    coroutineScope.launch {
        // The pause gives the keyboard time to appear and imePadding time to shrink the
        // layout. Only then do bringIntoView and maxValue refer to the final viewport. If it
        // scrolls sooner, it uses the old height and the PIN row can end up under the
        // keyboard.
        delay(320)
        // The PIN row's bounds are brought into view first, then the column animates to its end.
        // maxValue is read only after bringIntoView returns.
        pinBringIntoView.bringIntoView()
        scrollState.animateScrollTo(scrollState.maxValue)
    }
}

/** The recovery dialog's fields: PkIndigo is the emerald of [pinFieldColors]. */
@Composable
internal fun pkIndigoField(): TextFieldColors = pinFieldColors()

/** The account's number as typed, after its dial code; flagged while its length is out of range. */
fun formatPhoneDisplay(phone: String, dialCode: String, min: Int, max: Int): String {
    // Blank parts are dropped before joining. For example, dial code "+91", phone "98765" and min
    // = max = 10 give "+91 98765 (incomplete)"; with a blank dial code only the number shows.
    val shown = listOf(dialCode, phone).filter { it.isNotBlank() }.joinToString(" ")
    // The range check counts every character of phone, not only digits.
    return if (phone.length in min..max) shown else "$shown (incomplete)"
}

/** E.g. "(10 digits, without +91)". */
fun formatPhoneRequiredHint(dialCode: String, min: Int, max: Int): String {
    // For example, min 9 and max 10 give "9–10" with an en dash, while min = max = 10 gives just
    // "10".
    val count = if (min == max) "$min" else "$min–$max"
    return if (dialCode.isBlank()) "($count digits)" else "($count digits, without $dialCode)"
}

/**
 * The key icon has no content description, so accessibility services read only the title text.
 */
@Composable
fun SecretKeyDialogTitle() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Key, contentDescription = null, tint = amberWarning)
        Spacer(Modifier.width(8.dp))
        Text("Your Secret Recovery Key", color = slate100, fontSize = 17.sp, fontWeight = FontWeight.Black)
    }
}

/** Shows the key in groups of four and copies it to the clipboard once. */
@Composable
fun ColumnScope.recoveryKeyWarningContent(context: Context, code: String) {
    // Because the effect is keyed on code, the copy runs when this content first composes and
    // again only if the code changes, not on every recomposition. A null ClipboardManager skips
    // the copy.
    LaunchedEffect(code) {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText("DigiParchi recovery key", code))
    }
    // chunked(4) splits the key into groups of four characters. A length not divisible by four
    // leaves a shorter last group.
    Text(
        code.chunked(4).joinToString(" "),
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp, start = 12.dp, end = 12.dp),
        color = amberWarning, fontSize = 20.sp, fontWeight = FontWeight.Black,
        fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center
    )
    Text(
        "Anyone with this key can reset your PIN. Keep it private.",
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        color = slate400, fontSize = 11.sp, textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(2.dp))
}

/**
 * Until ack is true, the button asks the user to confirm saving the key; after that it offers to
 * continue.
 */
@Composable
fun RowScope.loginButtonContent(ack: Boolean) {
    Text(
        if (ack) "Continue to DigiParchi" else "Confirm you saved the key",
        color = slate950, fontWeight = FontWeight.Black, fontSize = 13.sp
    )
}
