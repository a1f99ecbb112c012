package com.prileno.customer.ui.auth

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

@Composable
fun LoginScreen(onAuthSuccess: () -> Unit) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val coroutineScope = rememberCoroutineScope()
    val sessionManager = DigiParchiCustomerApp.instance.sessionManager

    // The q1–q3 defaults take indices 0, 1 and 2, so the pool must keep at least three entries.
    val questionPool = listOf(
        "1. What was the name of your first school?",
        "2. In which city or town were you born?",
        "3. What is your mother's maiden name?",
        "4. What is your all-time favorite food?",
        "5. What was your childhood nickname?",
        "6. What was your favorite childhood sport or game?",
        "7. What was the name of your first pet?"
    )

    var isRegisterMode by remember { mutableStateOf(false) }
    // Register mode starts at step 0, and the step is remembered separately from isRegisterMode.
    var registerStep by remember { mutableStateOf(0) }

    var phone by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var landmark by remember { mutableStateOf("") }

    // The three question slots start on the first three distinct pool entries. Each entry's text
    // includes its own number.
    var q1 by remember { mutableStateOf(questionPool[0]) }
    var a1 by remember { mutableStateOf("") }
    var q2 by remember { mutableStateOf(questionPool[1]) }
    var a2 by remember { mutableStateOf("") }
    var q3 by remember { mutableStateOf(questionPool[2]) }
    var a3 by remember { mutableStateOf("") }

    var q1Expanded by remember { mutableStateOf(false) }
    var q2Expanded by remember { mutableStateOf(false) }
    var q3Expanded by remember { mutableStateOf(false) }
    var showPoolList by remember { mutableStateOf(false) }

    var errorText by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var showResetPinDialog by remember { mutableStateOf(false) }

    // The role is always "customer" on this screen.
    var selectedRole by remember { mutableStateOf("customer") }

    // 🚀 NATIONALITY VARIABLES
    var selectedCountryCode by remember {
        // Uses the stored country code when there is one. A null or blank value falls back to the
        // platform default, so the first launch still has a country selected.
        mutableStateOf(
            sessionManager.getCountryCode().takeUnless { it.isNullOrBlank() }
                ?: PlatformConfig.defaultCountryCode()
        )
    }
    var countryMenuExpanded by remember { mutableStateOf(false) }
    // Keyed on the code, so findByCode runs again only when the selection changes, not on every
    // recomposition.
    val selectedCountry = remember(selectedCountryCode) { CustomerCountries.findByCode(selectedCountryCode) }

    // 🚀 SECRET RECOVERY CODE POPUP DIALOG STATE
    var newlyCreatedRecoveryCode by remember { mutableStateOf<String?>(null) }
    // 🚀 FORCED ACKNOWLEDGMENT: must check this before closing the dialog.
    var recoveryKeySavedAck by remember { mutableStateOf(false) }

    // 🚀 Keep the PIN row visible above the IME.
    val scrollState = rememberScrollState()
    // The PIN row is tied to this requester so ensurePinVisible can scroll straight to it.
    val pinBringIntoView = remember { BringIntoViewRequester() }

    // This is fire-and-forget. Each call starts its own coroutine in the screen's scope, so
    // calling it quickly several times queues several scrolls.
    fun ensurePinVisible() {
        coroutineScope.launch {
            // The pause gives the keyboard time to appear and imePadding time to shrink the
            // layout. Only then do bringIntoView and maxValue refer to the final viewport. If it
            // scrolls sooner, it uses the old height and the PIN row can end up under the
            // keyboard.
            delay(320)
            pinBringIntoView.bringIntoView()
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }

    // imePadding on the outer Box shrinks the scrollable area while the keyboard is open, so
    // verticalScroll can bring the lower fields above it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(atmosphereBrush)
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The login form is short and centered. The register form is longer than the screen, so it
        // starts at the top and scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = if (isRegisterMode) Arrangement.Top else Arrangement.Center
        ) {
            DigiParchiBrandMark(size = 72.dp)
            Spacer(Modifier.height(16.dp))
            Text(
                text = if (isRegisterMode) "Create your account" else "Welcome back",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = slate100
            )
            Text(
                text = if (isRegisterMode) "Phone + PIN · Shop your neighborhood" else "Sign in with phone and 4-digit PIN",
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
                // Every argument is positional, so the order must exactly match this function's
                // parameter list. Swapping two values of the same type, such as two Booleans or
                // two Strings, still compiles but mixes up state.
                loginScreenCardContent(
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
                )
            }

            // Extra bottom space in register mode lets the last fields scroll clear of the
            // keyboard. The smaller login form only needs a small margin.
            Spacer(Modifier.height(if (isRegisterMode) 200.dp else 32.dp))
        }
    }

    // 🚀 SHOW SECRET RECOVERY CODE POPUP DIALOG OVERLAY
    newlyCreatedRecoveryCode?.let { code ->
        AlertDialog(
            onDismissRequest = { /* forced acknowledgment — tap dialog button instead */ },
            containerColor = slate900,
            shape = RoundedCornerShape(20.dp),
            title = { SecretKeyDialogTitle() },
            text = {
                Column(verticalArrangement = Arrangement.Top, modifier = Modifier, horizontalAlignment = Alignment.Start) {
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
                        recoveryKeyWarningContent(context, code)
                    }

                    Spacer(Modifier.height(12.dp))

                    // Forced acknowledgment checkbox — gates dialog dismissal
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { recoveryKeySavedAck = !recoveryKeySavedAck },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The checkbox and the whole row toggle the same flag, and that flag
                        // enables the confirm button.
                        Checkbox(
                            checked = recoveryKeySavedAck,
                            onCheckedChange = { recoveryKeySavedAck = it },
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
                        if (!recoveryKeySavedAck) {
                            Toast.makeText(context, "Please confirm you saved the key first.", Toast.LENGTH_SHORT).show()
                        } else {
                            // The dialog is drawn only while this is non-null, so clearing it
                            // closes the dialog. Success is reported only after the user has
                            // acknowledged saving the key.
                            newlyCreatedRecoveryCode = null
                            onAuthSuccess()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = recoveryKeySavedAck,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = emeraldSuccess,
                        disabledContainerColor = slate700
                    ),
                    shape = RoundedCornerShape(10.dp)
                ) { loginButtonContent(recoveryKeySavedAck) }
            }
        )
    }

    // A successful reset only closes the dialog and shows a toast. The user stays on this screen
    // and signs in with the new PIN.
    if (showResetPinDialog) {
        // The dialog checks the phone against the digit bounds and dial code of the selected
        // country, so changing the country changes what counts as valid.
        PinRecoveryDialog(
            phone = phone, minDigits = selectedCountry.phoneMinDigits, maxDigits = selectedCountry.phoneMaxDigits, dialCode = selectedCountry.dialCode,
            onDismiss = { showResetPinDialog = false },
            onSuccess = { _ ->
                showResetPinDialog = false
                Toast.makeText(context, "PIN reset successfully! Please login with your new PIN.", Toast.LENGTH_LONG).show()
            }
        )
    }
}

/**
 * One shared palette for the dark PIN and form fields, with an emerald focus state to match the
 * buttons.
 */
@Composable
private fun pinFieldColors() = OutlinedTextFieldDefaults.colors(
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
