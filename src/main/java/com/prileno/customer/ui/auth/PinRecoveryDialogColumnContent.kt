/*
 * Builds the PIN reset form and runs the two server calls behind it. All form values live in
 * MutableState holders passed in by the caller, so the caller owns them and recomposition follows
 * their changes. The load button goes through fetchQuestions, which fills q1–q3 and
 * hasRecoveryCode and selects the questions tab. The Confirm button validates locally and then
 * launches performRecovery on the caller's scope. Both helpers raise isLoading for the length of
 * the request, report failures through errorText, and a successful reset hands the new PIN to
 * onSuccess.
 */
package com.prileno.customer.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.indigoLight
import com.prileno.customer.ui.theme.indigoPrimary
import com.prileno.customer.ui.theme.roseError
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate300
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate800
import com.prileno.customer.ui.theme.slate950
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.RecoverInitRequest
import com.prileno.customer.data.model.RecoverInitVerifyRequest
import com.prileno.customer.data.model.RecoverPinRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scrollable content of the [PinRecoveryDialog] card: header, phone field,
 * recovery method tabs, new PIN fields and the action buttons.
 */
@Composable
internal fun ColumnScope.PinRecoveryDialogColumnContent(
    maxDigits: Int,
    minDigits: Int,
    coroutineScope: CoroutineScope,
    recoveryTab: MutableState<Int>,
    inputPhone: MutableState<String>,
    dialCode: String,
    q1: MutableState<String?>,
    errorText: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    infoText: MutableState<String?>,
    q2: MutableState<String?>,
    q3: MutableState<String?>,
    hasRecoveryCode: MutableState<Boolean>,
    answer1: MutableState<String>,
    answer2: MutableState<String>,
    answer3: MutableState<String>,
    recoveryCodeInput: MutableState<String>,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit,
) {
    Column(
        modifier =
            Modifier
                .padding(14.dp)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Reset 4-Digit Security PIN",
            style = MaterialTheme.typography.titleMedium,
            color = slate100,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Don't have the 16-digit key? Use the 3 Questions tab with the answers you set at registration.",
            style = MaterialTheme.typography.bodySmall,
            color = slate400,
            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
        )

        // Tab 0 is the security questions path and tab 1 the master key path; the same index
        // decides which fields render below and which request performRecovery sends.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = recoveryTab.value == 0,
                onClick = { recoveryTab.value = 0 },
                label = { Text("3 Questions") },
                modifier = Modifier.weight(1f),
                colors =
                    FilterChipDefaults.filterChipColors(
                        selectedContainerColor = indigoPrimary,
                        selectedLabelColor = slate100,
                    ),
            )
            FilterChip(
                selected = recoveryTab.value == 1,
                onClick = { recoveryTab.value = 1 },
                label = { Text("Master Key") },
                modifier = Modifier.weight(1f),
                colors =
                    FilterChipDefaults.filterChipColors(
                        selectedContainerColor = amberWarning,
                        selectedLabelColor = slate950,
                    ),
            )
        }

        // Non-digits are stripped, and an edit whose digit count exceeds maxDigits is dropped
        // rather than truncated, so the field keeps its previous value. With maxDigits 10, typing
        // "(555) 123-4567" stores "5551234567".
        OutlinedTextField(
            value = inputPhone.value,
            onValueChange = { input ->
                val digits = input.filter(Char::isDigit)
                if (digits.length <= maxDigits) inputPhone.value = digits
            },
            label = { Text(phoneLabel(dialCode)) },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            leadingIcon = {
                Text(
                    dialCode,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 6.dp),
                    color = indigoLight,
                )
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )

        // While q1 is null the questions have not been loaded, so only the load button shows;
        // fetchQuestions sets q1 on success and clears it again when no account is found, which
        // brings this button back.
        if (recoveryTab.value == 0) {
            if (q1.value == null) {
                Button(
                    onClick = {
                        fetchQuestions(
                            maxDigits = maxDigits,
                            minDigits = minDigits,
                            coroutineScope = coroutineScope,
                            inputPhone = inputPhone,
                            errorText = errorText,
                            isLoading = isLoading,
                            infoText = infoText,
                            q1 = q1,
                            q2 = q2,
                            q3 = q3,
                            hasRecoveryCode = hasRecoveryCode,
                            recoveryTab = recoveryTab,
                        )
                    },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary),
                ) {
                    // The spinner replaces the label while any request is running, because
                    // isLoading is shared with performRecovery.
                    if (isLoading.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = slate100)
                    } else {
                        Text("Load My Security Questions")
                    }
                }
            } else {
                Text(
                    "Answer at least 2 questions correctly (same answers as registration):",
                    fontSize = 10.5.sp,
                    color = indigoLight,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                Text("1. ${q1.value}", fontSize = 11.sp, color = slate300, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = answer1.value,
                    onValueChange = { answer1.value = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 1.dp, bottom = 6.dp),
                    singleLine = true,
                    placeholder = { Text("Your answer") },
                )
                Text("2. ${q2.value}", fontSize = 11.sp, color = slate300, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = answer2.value,
                    onValueChange = { answer2.value = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 1.dp, bottom = 6.dp),
                    singleLine = true,
                    placeholder = { Text("Your answer") },
                )
                // The third question is optional: with a null or blank q3 only two answer fields
                // are shown.
                if (!q3.value.isNullOrBlank()) {
                    Text("3. ${q3.value}", fontSize = 11.sp, color = slate300, fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = answer3.value,
                        onValueChange = { answer3.value = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 1.dp, bottom = 6.dp),
                        singleLine = true,
                        placeholder = { Text("Your answer") },
                    )
                }
            }
        } else {
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                colors = CardDefaults.cardColors(containerColor = slate800),
                shape = RoundedCornerShape(10.dp),
            ) {
                Column(modifier = Modifier.padding(8.dp)) {
                    // hasRecoveryCode is set in this file only by fetchQuestions, so this status
                    // reflects the last successful question load.
                    Text(if (hasRecoveryCode.value) "🔑 Master key found" else "No saved key on profile.", fontSize = 10.sp, color = slate300)
                    Text("Paste the 16-digit key from your signup screenshot.", fontSize = 9.sp, color = slate400)
                }
            }
            // Input is uppercased as typed; separators such as spaces and dashes are kept here and
            // stripped only when the key is checked and sent.
            OutlinedTextField(
                value = recoveryCodeInput.value,
                onValueChange = { recoveryCodeInput.value = it.uppercase() },
                label = { Text("16-digit secure key") },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                singleLine = true,
                placeholder = { Text("XXXX - XXXX - XXXX - XXXX") },
            )
        }

        // Keeps digits only and at most four of them, so pasting "12a345" stores "1234".
        OutlinedTextField(
            value = newPin.value,
            onValueChange = { pin ->
                newPin.value = pin.filter(Char::isDigit).take(4)
            },
            label = { Text("New 4-Digit PIN") },
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            singleLine = true,
            placeholder = { Text("••••") },
            supportingText = {
                Row {
                    // One dot per PIN position, filled while its index is below the entered
                    // length; with "12" the first two dots use indigoPrimary and the last two
                    // slate400.
                    repeat(4) { index ->
                        Box(
                            modifier =
                                Modifier
                                    .padding(horizontal = 1.5.dp)
                                    .size(8.dp)
                                    .background(if (index < newPin.value.length) indigoPrimary else slate400, androidx.compose.foundation.shape.CircleShape),
                        )
                    }
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )

        OutlinedTextField(
            value = confirmPin.value,
            onValueChange = { pin -> confirmPin.value = pin.filter(Char::isDigit).take(4) },
            label = { Text("Confirm New 4-Digit PIN") },
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )

        // performRecovery clears only errorText, so an info message from the question load can
        // stay visible next to a later error.
        infoText.value?.let { info ->
            Text(info, fontSize = 11.sp, color = emeraldSuccess, modifier = Modifier.padding(bottom = 6.dp))
        }

        errorText.value?.let { error ->
            Text(error, fontSize = 11.sp, color = roseError, modifier = Modifier.padding(bottom = 6.dp))
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("Cancel", fontSize = 11.sp)
            }
            // Disabled while loading so a second reset request cannot be launched before the first
            // one finishes.
            Button(
                onClick = {
                    val clean = inputPhone.value.filter(Char::isDigit).take(maxDigits)
                    when {
                        // Checks run in order and the first failure wins: phone length, PIN
                        // length, PIN match, then the tab-specific checks.
                        clean.length < minDigits -> errorText.value = "Enter a ${phoneLengthHint(minDigits, maxDigits)} phone number."
                        newPin.value.length != 4 -> errorText.value = "New PIN must be exactly 4 digits."
                        newPin.value != confirmPin.value -> errorText.value = "PIN confirmation does not match."
                        // This branch comes before the q1 check so the master key path works
                        // without loading the security questions first.
                        recoveryTab.value == 1 -> {
                            // Everything but letters and digits is removed before counting, so
                            // "ABCD - EFGH - IJKL - MNOP" becomes 16 characters and passes.
                            val codeClean = recoveryCodeInput.value.replace(Regex("[^A-Za-z0-9]"), "")
                            if (codeClean.length < 16) {
                                errorText.value = "Master key is incomplete. Use the 3 Questions tab if you don't have the key."
                            } else {
                                coroutineScope.launch {
                                    performRecovery(
                                        normalized = clean,
                                        onSuccess = onSuccess,
                                        isLoading = isLoading,
                                        errorText = errorText,
                                        answer1 = answer1,
                                        answer2 = answer2,
                                        answer3 = answer3,
                                        recoveryCodeInput = recoveryCodeInput,
                                        recoveryTab = recoveryTab,
                                        newPin = newPin,
                                    )
                                }
                            }
                        }
                        q1.value == null -> errorText.value = "Tap Load My Security Questions first."
                        // At least two non-blank answers are needed; for "a", " ", "c" the count
                        // is 2, so the request goes ahead.
                        listOf(answer1.value, answer2.value, answer3.value).count { it.isNotBlank() } < 2 ->
                            errorText.value = "Enter at least 2 security answers."
                        else ->
                            coroutineScope.launch {
                                performRecovery(
                                    normalized = clean,
                                    onSuccess = onSuccess,
                                    isLoading = isLoading,
                                    errorText = errorText,
                                    answer1 = answer1,
                                    answer2 = answer2,
                                    answer3 = answer3,
                                    recoveryCodeInput = recoveryCodeInput,
                                    recoveryTab = recoveryTab,
                                    newPin = newPin,
                                )
                            }
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = emeraldSuccess),
                enabled = !isLoading.value,
            ) {
                if (isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = slate100)
                } else {
                    Text("Confirm", fontSize = 11.sp)
                }
            }
        }
        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * A blank dialCode leaves out the parentheses; "+44" gives "Registered mobile number (+44)".
 */
internal fun phoneLabel(dialCode: String): String =
    if (dialCode.isBlank()) "Registered mobile number" else "Registered mobile number ($dialCode)"

/** Loads the security questions for the entered phone, as [PinRecoveryDialog] does. */
internal fun fetchQuestions(
    maxDigits: Int,
    minDigits: Int,
    coroutineScope: CoroutineScope,
    inputPhone: MutableState<String>,
    errorText: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    infoText: MutableState<String?>,
    q1: MutableState<String?>,
    q2: MutableState<String?>,
    q3: MutableState<String?>,
    hasRecoveryCode: MutableState<Boolean>,
    recoveryTab: MutableState<Int>,
) {
    // Uses the same cleaning and length rule as the Confirm button, so a number that loads its
    // questions also passes the phone check there.
    val digits = inputPhone.value.filter(Char::isDigit).take(maxDigits)
    if (digits.length < minDigits) {
        errorText.value = "Enter a valid ${phoneLengthHint(minDigits, maxDigits)} registered mobile number."
        return
    }
    // Writes the cleaned digits back so the field shows exactly the number that was queried.
    inputPhone.value = digits
    coroutineScope.launch {
        // Clearing both messages before the request keeps an earlier result from showing next to
        // the new one.
        isLoading.value = true
        errorText.value = null
        infoText.value = null
        try {
            // A non-2xx response and an empty body both yield null and take the "no account"
            // branch below.
            val body = NetworkModule.apiService.recoverInit(RecoverInitRequest(phone = digits)).takeIf { it.isSuccessful }?.body()
            if (body != null) {
                q1.value = body.q1
                q2.value = body.q2
                q3.value = body.q3
                // A null hasRecoveryCode flag in the response counts as false.
                hasRecoveryCode.value = body.hasRecoveryCode == true
                infoText.value = if (hasRecoveryCode.value) "Security questions loaded. A master key is also on file (optional)."
                else "Security questions loaded. No master key on file — use the 3 Questions tab to reset."
                // Switches to the questions tab so the loaded questions are visible even if the
                // master key tab was open.
                recoveryTab.value = 0
            } else {
                errorText.value = "No account found for this number. Check your registered phone."
                q1.value = null; q2.value = null; q3.value = null
            }
        } catch (e: Exception) {
            // On a network failure the previously loaded questions are left in place, so the user
            // can retry without losing them.
            errorText.value = "Network error: ${e.localizedMessage ?: "error"}"
        } finally {
            // Runs on success, failure and exception alike, so the spinners and the Confirm button
            // never stay locked.
            isLoading.value = false
        }
    }
}

/** Resets the PIN by the master key (tab 1) or by the security answers; the checks are the caller's. */
internal suspend fun performRecovery(
    normalized: String,
    onSuccess: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    answer1: MutableState<String>,
    answer2: MutableState<String>,
    answer3: MutableState<String>,
    recoveryCodeInput: MutableState<String>,
    recoveryTab: MutableState<Int>,
    newPin: MutableState<String>,
) {
    // The tab is read once before the request, so the error message below matches the request
    // actually sent even if the tab changes while it runs.
    val byKey = recoveryTab.value == 1
    isLoading.value = true
    errorText.value = null
    try {
        val resp = if (byKey) {
            // The key is stripped of non-alphanumerics again here because the caller checks the
            // cleaned key but does not pass it; newPin.value fills both of the last two arguments,
            // since the caller has already checked that confirmPin matches.
            NetworkModule.apiService.recoverPin(RecoverPinRequest(
                normalized, recoveryCodeInput.value.replace(Regex("[^A-Za-z0-9]"), ""), newPin.value, newPin.value
            ))
        } else {
            // Answers are trimmed before sending, and answer3 is sent even when no third question
            // was shown.
            NetworkModule.apiService.recoverInitVerify(RecoverInitVerifyRequest(
                normalized, answer1.value.trim(), answer2.value.trim(), answer3.value.trim(), newPin.value, newPin.value
            ))
        }
        // Success needs both a 2xx status and a non-null body; onSuccess receives the new PIN so
        // the caller can use it right away.
        if (resp.isSuccessful && resp.body() != null) onSuccess(newPin.value)
        else errorText.value = if (byKey) "Invalid master key — reset rejected." else "The answers don't match. Reset rejected."
    } catch (e: Exception) {
        errorText.value = "Network error: ${e.localizedMessage ?: "error"}"
    } finally {
        isLoading.value = false
    }
}
