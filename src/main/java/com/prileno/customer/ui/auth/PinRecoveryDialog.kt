/*
 * Shows a modal dialog that lets a user reset their 4-digit PIN, either by answering three
 * security questions or by entering a 16-digit master key. All form state is remembered Compose
 * state inside PinRecoveryDialog. fetchQuestions loads the questions and the master-key flag for a
 * phone number, and submit checks the form and posts the reset. The order the code needs is load
 * first, then submit: until fetchQuestions first succeeds, q1 to q3 are null, no answer fields are
 * drawn, and the questions path cannot get past its checks. Both network calls run on the
 * composable's coroutine scope and share isLoading, error and info, which drive the buttons and
 * the message lines.
 */
package com.prileno.customer.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.RecoverInitRequest
import com.prileno.customer.data.model.RecoverInitVerifyRequest
import com.prileno.customer.data.model.RecoverPinRequest
import com.prileno.customer.ui.theme.Bebas
import com.prileno.customer.ui.theme.Emerald400
import com.prileno.customer.ui.theme.PkIndigo
import com.prileno.customer.ui.theme.Rose400
import com.prileno.customer.ui.theme.Slate200
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate700
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.ui.theme.Slate950
import kotlinx.coroutines.launch

/**
 * phone seeds the number field. The digit bounds set the accepted length range, and dialCode is
 * shown only as a prefix and is never sent. onDismiss is called by Cancel and by the dialog's own
 * dismiss request, and onSuccess receives the new PIN after the server accepts a reset.
 */
@Composable
fun PinRecoveryDialog(
    phone: String,
    phoneMinDigits: Int = 7,
    phoneMaxDigits: Int = 15,
    dialCode: String = "",
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit,
) {
    // The lower bound is raised to at least 7, and the upper bound is clamped between that and 15.
    // For example, 5 and 20 give a 7..15 range, and 10 with 8 gives 10..10.
    val safeMin = phoneMinDigits.coerceAtLeast(7)
    val safeMax = phoneMaxDigits.coerceIn(safeMin, 15)

    // The scope is tied to this composition, so requests started by fetchQuestions or submit are
    // cancelled when the dialog leaves the composition.
    val scope = rememberCoroutineScope()

    // Phone input — required LOCAL digits only (dial code is separate)
    var inputPhone by remember { mutableStateOf(phone.filter { it.isDigit() }.take(safeMax)) }

    // Question texts from recoverInit. Null means not loaded, and each null question hides its
    // answer field.
    var q1 by remember { mutableStateOf<String?>(null) }
    var q2 by remember { mutableStateOf<String?>(null) }
    var q3 by remember { mutableStateOf<String?>(null) }
    // Set from the recoverInit response. It gates both the tab row and the master-key field.
    var hasRecoveryCode by remember { mutableStateOf(false) }

    var recoveryTab by remember { mutableStateOf(0) } // 0=questions, 1=recovery code
    // Answers are trimmed only when sent, not while typed.
    var a1 by remember { mutableStateOf("") }
    var a2 by remember { mutableStateOf("") }
    var a3 by remember { mutableStateOf("") }
    var recoveryCode by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    // Kept as two separate lines: fetchQuestions clears both before a call, while submit clears
    // only error.
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // True while a request is running. It disables Continue and Reset PIN and swaps the Reset
    // label for a spinner.
    var isLoading by remember { mutableStateOf(false) }

    /** Load security questions for the entered phone. */
    fun fetchQuestions() {
        // The phone is filtered and cut again, then short numbers are rejected before any request.
        // With a 7..15 range, 12345 stops here with an error and nothing is sent.
        val digits = inputPhone.filter { it.isDigit() }.take(safeMax)
        if (digits.length < safeMin) {
            error = "Enter a valid ${phoneLengthHint(safeMin, safeMax)} registered mobile number."
            return
        }
        // The cleaned digits are written back, so the field, this request and a later submit all
        // use the same value.
        inputPhone = digits
        scope.launch {
            isLoading = true
            // Old messages are cleared so a stale error or info line does not sit beside the new
            // result.
            error = null
            info = null
            try {
                val resp = NetworkModule.apiService.recoverInit(
                    RecoverInitRequest(phone = digits)
                )
                // Only a 2xx response with a body counts as a found account. Any other status, or
                // an empty body, is reported as no account.
                if (resp.isSuccessful && resp.body() != null) {
                    q1 = resp.body()!!.q1
                    q2 = resp.body()!!.q2
                    q3 = resp.body()!!.q3
                    // The body's flag may be null, and the == true comparison turns that into
                    // false.
                    hasRecoveryCode = resp.body()!!.hasRecoveryCode == true
                    info = if (hasRecoveryCode) {
                        "Security questions loaded. A 16-digit master key is also on file (optional)."
                    } else {
                        "Security questions loaded. No 16-digit master key on file — use the 3 Questions tab to reset."
                    }
                    // Each successful load returns to the questions tab, which is the only path
                    // offered whether or not a master key exists.
                    recoveryTab = 0
                } else {
                    error = "No account found for this number. Check your registered phone."
                    // Clearing the questions hides their answer fields again.
                    q1 = null; q2 = null; q3 = null
                }
            } catch (e: Exception) {
                // Any exception thrown by the call ends up here. localizedMessage may be null, and
                // in that case the word error is shown instead.
                error = "Network error: ${e.localizedMessage ?: "error"}"
            } finally {
                isLoading = false
            }
        }
    }

    // Runs on first composition and again when phone or the clamped bounds change. It loads
    // questions without a tap only if the number in the field already fits the range. Because
    // inputPhone is remembered without keys, a new phone argument does not replace what is already
    // in the field.
    LaunchedEffect(phone, safeMax, safeMin) {
        if (inputPhone.length in safeMin..safeMax) fetchQuestions()
    }

    // Tapping outside or pressing back only calls onDismiss, so the dialog closes only when the
    // caller stops composing it.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Slate900),
        ) {
            // This is a length check only. inputPhone never holds anything but digits, because its
            // field filters every edit.
            fun phoneOk(d: String) = d.length in safeMin..safeMax

            fun submit() {
                error = null
                // The checks run in a fixed order: phone range, then the chosen proof, then PIN
                // format, then PIN match. The first failure sets error and returns before any
                // request.
                if (!phoneOk(inputPhone)) {
                    error = "Enter your ${phoneLengthHint(safeMin, safeMax)} mobile number."
                    return
                }
                // The mode is captured once here, so the request and its failure message match the
                // tab that was active when Reset PIN was pressed.
                val tryingCode = recoveryTab == 1
                if (tryingCode) {
                    val code = recoveryCode.filter { it.isDigit() }
                    // A partly typed key, such as 12 digits, stops here.
                    if (code.length != 16) { error = "Master key must be exactly 16 digits."; return }
                } else {
                    // Whitespace-only answers count as blank. Before questions load, no answer
                    // fields exist, so the questions path stops at this check.
                    if (a1.isBlank() || a2.isBlank() || a3.isBlank()) {
                        error = "Please answer all 3 security questions."; return
                    }
                }
                // The PIN fields already keep at most 4 digits, so in practice this catches a
                // short PIN such as 123.
                if (newPin.length != 4 || newPin.any { !it.isDigit() }) {
                    error = "PIN must be exactly 4 numeric digits."; return
                }
                if (newPin != confirmPin) { error = "PIN confirmation does not match."; return }

                // The request reuses the values checked above. The phone is sent as local digits,
                // without the dial code.
                scope.launch {
                    isLoading = true
                    try {
                        val resp = if (tryingCode) {
                            NetworkModule.apiService.recoverPin(RecoverPinRequest(
                                phone = inputPhone,
                                recoveryCode = recoveryCode.filter { it.isDigit() },
                                newPin = newPin,
                                confirmPin = confirmPin,
                            ))
                        } else {
                            NetworkModule.apiService.recoverInitVerify(RecoverInitVerifyRequest(
                                phone = inputPhone,
                                answer1 = a1.trim(),
                                answer2 = a2.trim(),
                                answer3 = a3.trim(),
                                newPin = newPin,
                                confirmPin = confirmPin,
                            ))
                        }
                        // Success means a 2xx status with a non-null body. The body's content is
                        // not read.
                        if (resp.isSuccessful && resp.body() != null) {
                            // The dialog does not close itself; closing is left to onSuccess,
                            // which receives the new PIN (the PIN lock stores it locally).
                            onSuccess(newPin)
                        } else {
                            // Any other status is shown as a rejected key or wrong answers,
                            // depending on the captured mode, whatever the server's reason was.
                            error = if (tryingCode) "Invalid master key — reset rejected."
                            else "One or more answers don't match. Reset rejected."
                        }
                    } catch (e: Exception) {
                        error = "Network error: ${e.localizedMessage ?: "error"}"
                    } finally {
                        isLoading = false
                    }
                }
            }

            Column(modifier = Modifier.padding(22.dp)) {
                Text(
                    "Reset your PIN",
                    color = Slate200, fontSize = 20.sp,
                    fontFamily = Bebas, letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(10.dp))

                // Show account phone as LOCAL digits only (dial code shown in prefix)
                if (inputPhone.isNotBlank()) {
                    // Shown once the field holds any digit. The formatting is left to
                    // formatPhoneDisplay, which is given the dial code and the range.
                    Text(
                        "Account: ${formatPhoneDisplay(inputPhone, dialCode, safeMin, safeMax)}",
                        color = Slate400, fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                }

                // Every edit drops non-digits and cuts the value to safeMax, so a pasted number
                // with spaces or dashes keeps only its digits, up to the limit.
                OutlinedTextField(
                    value = inputPhone,
                    onValueChange = {
                        inputPhone = it.filter { ch -> ch.isDigit() }.take(safeMax)
                    },
                    label = {
                        Text(
                            "Mobile ${formatPhoneRequiredHint(dialCode, safeMin, safeMax)}",
                            fontSize = 10.sp,
                        )
                    },
                    leadingIcon = if (dialCode.isNotBlank()) {
                        { Text(dialCode, color = Slate400, fontSize = 11.sp, modifier = Modifier.padding(start = 12.dp)) }
                    } else null,
                    singleLine = true,
                    colors = pkIndigoField(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                // Continue runs fetchQuestions again, so editing the number and pressing it
                // replaces the loaded questions.
                OutlinedButton(
                    onClick = { fetchQuestions() },
                    enabled = phoneOk(inputPhone) && !isLoading,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, PkIndigo.copy(alpha = 0.45f)),
                ) { Text("Continue", color = PkIndigo, fontSize = 13.sp) }
                Spacer(Modifier.height(4.dp))
                Text(
                    "Enter the same ${phoneLengthHint(safeMin, safeMax)} number used when you registered.",
                    color = Slate400, fontSize = 10.sp,
                )
                Spacer(Modifier.height(14.dp))

                // Tabs — hide master-key / fallback options until 16-digit recovery key is set
                if (hasRecoveryCode) {
                    // The tabs appear only when the account has a master key. Without one, the
                    // user stays on the questions form.
                    Row(
                        modifier = Modifier.fillMaxWidth().background(
                            Slate950, RoundedCornerShape(10.dp),
                        ).padding(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // The master key is listed first, but questions stay the default because
                        // fetchQuestions sets tab 0. idx is the value written to recoveryTab when
                        // a tab is tapped.
                        listOf("16-Digit Master Key" to 1, "3 Questions" to 0).forEach { (label, idx) ->
                            val sel = recoveryTab == idx
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(
                                        if (sel) PkIndigo else Color.Transparent,
                                        RoundedCornerShape(8.dp),
                                    )
                                    .clickable { recoveryTab = idx }
                                    .padding(vertical = 9.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(label,
                                    color = if (sel) Color.White else Slate400,
                                    fontSize = 11.sp)
                            }
                        }
                    }
                } else {
                    // Shown in place of the tabs, including before any lookup, because
                    // hasRecoveryCode starts out false.
                    Text(
                        "No 16-digit master key registered yet. Add one in Settings → Change PIN, then you can reset here using it.",
                        color = Slate200, fontSize = 11.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                PkIndigo.copy(alpha = 0.08f),
                                RoundedCornerShape(10.dp),
                            )
                            .padding(10.dp),
                    )
                }
                Spacer(Modifier.height(14.dp))

                // The master-key field is drawn only when that tab is chosen and a key is on file.
                // Otherwise the question fields are drawn.
                if (recoveryTab == 1 && hasRecoveryCode) {
                    Text(
                        "Known only to you — enter your 16 digits",
                        color = Slate200, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Digits only, at most 16, masked as typed. The placeholder shows groups of
                    // four, but the stored value has no spaces.
                    OutlinedTextField(
                        value = recoveryCode,
                        onValueChange = { recoveryCode = it.filter(Char::isDigit).take(16) },
                        placeholder = { Text("0000 0000 0000 0000",
                            fontFamily = FontFamily.Monospace) },
                        colors = pkIndigoField(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(14.dp))
                } else {
                    // Each Triple pairs a question with its current answer and a setter, so one
                    // loop draws all three fields. A question that is still null draws nothing.
                    listOf(
                        Triple(q1, a1, { v: String -> a1 = v }),
                        Triple(q2, a2, { v: String -> a2 = v }),
                        Triple(q3, a3, { v: String -> a3 = v }),
                    ).forEach { (q, answer, setAnswer) ->
                        q?.let { question ->
                            Text(question, color = Slate200, fontSize = 12.sp)
                            Spacer(Modifier.height(5.dp))
                            OutlinedTextField(
                                value = answer,
                                onValueChange = setAnswer,
                                singleLine = true,
                                colors = pkIndigoField(),
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                }

                // Both PIN fields filter to digits and stop at 4, so submit's checks mostly catch
                // short or mismatched PINs.
                OutlinedTextField(
                    value = newPin,
                    onValueChange = { newPin = it.filter(Char::isDigit).take(4) },
                    label = { Text("New 4-digit PIN", fontSize = 10.sp) },
                    singleLine = true,
                    colors = pkIndigoField(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = confirmPin,
                    onValueChange = { confirmPin = it.filter(Char::isDigit).take(4) },
                    label = { Text("Confirm new PIN", fontSize = 10.sp) },
                    singleLine = true,
                    colors = pkIndigoField(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )

                // error is drawn above info. Both can show at once after submit, because submit
                // clears only error.
                error?.let { err ->
                    Spacer(Modifier.height(10.dp))
                    Text(
                        err,
                        color = Rose400,
                        fontSize = 11.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                info?.let { msg ->
                    Spacer(Modifier.height(6.dp))
                    Text(msg, color = Emerald400, fontSize = 10.sp)
                }

                Spacer(Modifier.height(22.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Cancel stays enabled during a request. Leaving the composition then cancels
                    // the running request through the remembered scope.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(Slate700, RoundedCornerShape(10.dp))
                            .clickable(true) { onDismiss() }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("Cancel", color = Color.White, fontSize = 12.sp) }
                    // Disabled while loading, so a second tap cannot send a duplicate reset.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(PkIndigo, RoundedCornerShape(10.dp))
                            .clickable(!isLoading) { submit() }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isLoading) CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = Color.White, strokeWidth = 2.dp,
                        )
                        else Text("Reset PIN", color = Color.White, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** Length hint, e.g. "7–15 digit" */
internal fun phoneLengthHint(min: Int, max: Int): String =
    if (min == max) "$min-digit" else "$min–$max digit"
