/*
 * Builds the customer sign-in and registration screen. LoginScreen creates every piece of form
 * state with remember and passes the MutableState holders themselves, not their values, to
 * LoginScreenContent, which draws the form inside a bordered card and can both read and write that
 * state. Two overlays sit outside the scrolling column: a recovery-key dialog shown while
 * newlyCreatedRecoveryCode holds a value, and PinRecoveryDialog shown while showResetPinDialog is
 * true. onAuthSuccess is called from the recovery-key dialog's button and is also passed down to
 * LoginScreenContent. pinFieldColors supplies a shared outlined-field colour set in the screen's
 * dark palette.
 */
package com.prileno.customer.ui.auth

import androidx.compose.foundation.ExperimentalFoundationApi
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.relocation.BringIntoViewRequester
import com.prileno.customer.DigiParchiCustomerApp
import com.prileno.customer.data.model.CustomerCountries
import com.prileno.customer.ui.theme.DigiParchiBrandMark
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.atmosphereBrush
import com.prileno.customer.ui.theme.cardBackgroundDark
import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate200
import com.prileno.customer.ui.theme.slate300
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate500
import com.prileno.customer.ui.theme.slate600
import com.prileno.customer.ui.theme.slate700
import com.prileno.customer.ui.theme.slate800
import com.prileno.customer.ui.theme.slate900
import com.prileno.customer.utils.PlatformConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * All state here is held with remember. It survives recomposition but starts fresh whenever
 * LoginScreen leaves and re-enters the composition.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LoginScreen(onAuthSuccess: () -> Unit) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // The focus manager and keyboard controller are not used directly in this function. They are
    // handed to LoginScreenContent together with the context.
    val keyboardController = LocalSoftwareKeyboardController.current
    // The scope is tied to this composition, so coroutines launched from it are cancelled when the
    // screen leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // Taken from the application singleton. It seeds the initial country code below and is passed
    // down to LoginScreenContent.
    val sessionManager = DigiParchiCustomerApp.instance.sessionManager

    // Holds seven fixed questions, each with its number prefix inside the string itself. q1 to q3
    // start from entries 0, 1 and 2, so the three pickers begin with different questions.
    val questionPool = listOf(
        "1. What was the name of your first school?",
        "2. In which city or town were you born?",
        "3. What is your mother's maiden name?",
        "4. What is your all-time favorite food?",
        "5. What was your childhood nickname?",
        "6. What was your favorite childhood sport or game?",
        "7. What was the name of your first pet?"
    )

    // false gives the sign-in layout. true switches the title, subtitle, column arrangement and
    // bottom spacing to the registration layout.
    val isRegisterMode = remember { mutableStateOf(false) }
    // Created at 0 here and otherwise only passed down alongside isRegisterMode.
    val registerStep = remember { mutableStateOf(0) }

    val phone = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val landmark = remember { mutableStateOf("") }

    // Each answer state pairs with the question state of the same number. Both halves of each pair
    // are passed down side by side.
    val q1 = remember { mutableStateOf(questionPool[0]) }
    val a1 = remember { mutableStateOf("") }
    val q2 = remember { mutableStateOf(questionPool[1]) }
    val a2 = remember { mutableStateOf("") }
    val q3 = remember { mutableStateOf(questionPool[2]) }
    val a3 = remember { mutableStateOf("") }

    // These are open flags for the three question pickers, plus showPoolList. None of them is read
    // in this function.
    val q1Expanded = remember { mutableStateOf(false) }
    val q2Expanded = remember { mutableStateOf(false) }
    val q3Expanded = remember { mutableStateOf(false) }
    val showPoolList = remember { mutableStateOf(false) }

    // null means there is no error to show. isLoading and showResetPinDialog both start false.
    val errorText = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val showResetPinDialog = remember { mutableStateOf(false) }

    // Starts as "customer" and is only passed down from here.
    val selectedRole = remember { mutableStateOf("customer") }

    // 🚀 NATIONALITY VARIABLES
    val selectedCountryCode = remember {
        // A stored code wins unless it is null or blank. For example, a stored "" falls through to
        // PlatformConfig.defaultCountryCode(). The value is read once when first remembered, so a
        // later change in the session does not reset it.
        mutableStateOf(
            sessionManager.getCountryCode().takeUnless { it.isNullOrBlank() }
                ?: PlatformConfig.defaultCountryCode()
        )
    }
    val countryMenuExpanded = remember { mutableStateOf(false) }
    // Keyed on the code value, so choosing another country reruns the lookup. The digit limits and
    // dial code given to PinRecoveryDialog then follow the new country.
    val selectedCountry = remember(selectedCountryCode.value) { CustomerCountries.findByCode(selectedCountryCode.value) }

    // 🚀 SECRET RECOVERY CODE POPUP DIALOG STATE
    val newlyCreatedRecoveryCode = remember { mutableStateOf<String?>(null) }
    // 🚀 FORCED ACKNOWLEDGMENT: must check this before closing the dialog.
    val recoveryKeySavedAck = remember { mutableStateOf(false) }

    // 🚀 Keep the PIN row visible above the IME.
    val scrollState = rememberScrollState()
    val pinBringIntoView = remember { BringIntoViewRequester() }

    // imePadding shrinks the box by the keyboard's height, so the scrolling column ends above the
    // keyboard. The padding that follows is applied inside that reduced area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(atmosphereBrush)
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Sign-in centres its short form vertically, while the longer registration form starts at
        // the top. scrollState is shared with LoginScreenContent so it can scroll this same
        // column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = if (isRegisterMode.value) Arrangement.Top else Arrangement.Center
        ) {
            DigiParchiBrandMark(size = 72.dp)
            Spacer(Modifier.height(16.dp))
            Text(
                text = if (isRegisterMode.value) "Create your account" else "Welcome back",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = slate100
            )
            Text(
                text = if (isRegisterMode.value) "Phone + PIN · Shop your neighborhood" else "Sign in with phone and 4-digit PIN",
                style = MaterialTheme.typography.bodySmall,
                color = slate400,
                modifier = Modifier.padding(top = 4.dp, bottom = 18.dp)
            )

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, cardBorderDark, RoundedCornerShape(20.dp)),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = cardBackgroundDark)
            ) {
                // The state holders are passed by position, and the result is invoked with the
                // Card's ColumnScope as receiver. Keep the argument order exact: phone, name,
                // address and landmark are all MutableState<String>, so swapping two of them would
                // still compile but bind the wrong fields.
                LoginScreenContent(
                    selectedCountry, pinBringIntoView, coroutineScope, scrollState,
                    sessionManager, onAuthSuccess,
                    isRegisterMode, registerStep,
                    countryMenuExpanded, selectedCountryCode,
                    phone,
                    name, address, landmark,
                    showPoolList, questionPool,
                    q1Expanded, q1, a1,
                    q2Expanded, q2, a2,
                    q3Expanded, q3, a3,
                    pin, confirmPin,
                    showResetPinDialog, errorText,
                    focusManager, keyboardController, context,
                    isLoading, selectedRole,
                    recoveryKeySavedAck,
                    newlyCreatedRecoveryCode
                )(this)
            }

            // The extra 200.dp in registration leaves scroll room below the last field, so it can
            // be scrolled above the keyboard. Sign-in needs only 32.dp.
            Spacer(Modifier.height(if (isRegisterMode.value) 200.dp else 32.dp))
        }
    }

    // 🚀 SHOW SECRET RECOVERY CODE POPUP DIALOG OVERLAY
    newlyCreatedRecoveryCode.value?.let { code ->
        AlertDialog(
            onDismissRequest = { /* forced acknowledgment — tap dialog button instead */ },
            containerColor = slate900,
            shape = RoundedCornerShape(20.dp),
            title = { SecretKeyDialogTitle() },
            text = {
                Column(verticalArrangement = Arrangement.Top, modifier = Modifier, horizontalAlignment = Alignment.Start) {
                    // The dialog's onDismissRequest does nothing, so back presses and taps outside
                    // leave it open. Within this function it closes only when the confirm button
                    // sets newlyCreatedRecoveryCode back to null.
                    Text(
                        "If you forget your PIN, use this key (or your security answers) to reset it. The key has also been copied to your clipboard.",
                        color = slate300,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                    Spacer(Modifier.height(12.dp))

                    // Key payload
                    Card(
                        colors = CardDefaults.cardColors(containerColor = slate800),
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, amberWarning.copy(alpha = 0.6f), RoundedCornerShape(12.dp)),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // The key card's body comes from recoveryKeyWarningContent, which receives
                        // the context and the code being shown.
                        recoveryKeyWarningContent(context, code)
                    }

                    Spacer(Modifier.height(12.dp))

                    // Forced acknowledgment checkbox — gates dialog dismissal
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { recoveryKeySavedAck.value = !recoveryKeySavedAck.value },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The Row's click handler and the Checkbox both write the same flag, so
                        // tapping either the label or the box toggles it. That flag also sets the
                        // confirm button's enabled state.
                        Checkbox(
                            checked = recoveryKeySavedAck.value,
                            onCheckedChange = { recoveryKeySavedAck.value = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = emeraldSuccess,
                                uncheckedColor = slate500
                            )
                        )
                        Text(
                            text = "I have saved this key in Notes / a safe place",
                            color = slate200,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (!recoveryKeySavedAck.value) {
                            Toast.makeText(context, "Please confirm you saved the key first.", Toast.LENGTH_SHORT).show()
                        } else {
                            // Clearing the code removes this dialog on the next recomposition, and
                            // then onAuthSuccess hands control to the caller. recoveryKeySavedAck
                            // is not reset here.
                            newlyCreatedRecoveryCode.value = null
                            onAuthSuccess()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = recoveryKeySavedAck.value,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = emeraldSuccess,
                        disabledContainerColor = slate700
                    ),
                    shape = RoundedCornerShape(10.dp)
                ) { loginButtonContent(recoveryKeySavedAck.value) }
            }
        )
    }

    // The reset dialog receives the phone number currently typed plus the selected country's digit
    // limits and dial code. On success it only closes and shows a toast; the onSuccess argument is
    // ignored, and the user stays on this screen to sign in with the new PIN.
    if (showResetPinDialog.value) {
        PinRecoveryDialog(
            phone = phone.value, phoneMinDigits = selectedCountry.phoneMinDigits, phoneMaxDigits = selectedCountry.phoneMaxDigits, dialCode = selectedCountry.dialCode,
            onDismiss = { showResetPinDialog.value = false },
            onSuccess = { _ ->
                showResetPinDialog.value = false
                Toast.makeText(context, "PIN reset successfully! Please login with your new PIN.", Toast.LENGTH_LONG).show()
            }
        )
    }
}

/**
 * Both container colours are slate900 and the text is slate100 in both states, so focus changes
 * only the cursor, border and label. These turn emerald when focused, while the border is slate600
 * and the label slate400 otherwise.
 */
@Composable
internal fun pinFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = slate100,
    unfocusedTextColor = slate100,
    cursorColor = emeraldSuccess,
    focusedBorderColor = emeraldSuccess,
    unfocusedBorderColor = slate600,
    focusedLabelColor = emeraldSuccess,
    unfocusedLabelColor = slate400,
    focusedContainerColor = slate900,
    unfocusedContainerColor = slate900,
    focusedSupportingTextColor = slate400,
    unfocusedSupportingTextColor = slate400,
    focusedPlaceholderColor = slate500,
    unfocusedPlaceholderColor = slate500
)
