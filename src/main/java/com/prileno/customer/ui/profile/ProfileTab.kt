/*
 * Draws the PROFILE tab: a header, the rows of an inner ProfileTabContent overload, and the
 * dialogs and sheet those rows open. Each dialog has a remembered boolean that is passed into the
 * rows, and every dialog drawn below the list appears while its flag is true and closes by setting
 * it false. Changing the PIN calls the server first and updates the local PIN only on success. The
 * recovery dialog hands its states to generateRecoveryCodeAction, and a non-null revealedKey opens
 * the key dialog. Logging out calls onLogout after closing its dialog, and deletion opens a web
 * page.
 */
package com.prileno.customer.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.Icons
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.ChangePinRequest
import com.prileno.customer.ui.clean.generateRecoveryCodeAction
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.cardBackgroundDark
import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.roseError
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate900
import com.prileno.customer.ui.theme.slate950
import com.prileno.customer.utils.AppConfig
import com.prileno.customer.utils.BiometricHelper
import com.prileno.customer.utils.PlatformConfig
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.launch

/** The PROFILE tab: the account's header, its rows (ProfileTabContentItem) and the dialogs they open. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileTabContent(
    sessionManager: SessionManager,
    onLogout: () -> Unit,
    onNavigateToNewParchi: (Int, String, String) -> Unit,
) {
    // The context starts activities and shows toasts, and the rows receive it too.
    val context = LocalContext.current
    val showAppLockDialog = remember { mutableStateOf(false) }
    val showRecoveryUnlockDialog = remember { mutableStateOf(false) }
    // Read once when first composed; afterwards only this state holds it, and the rows receive it.
    val biometricEnabled = remember { mutableStateOf(sessionManager.isBiometricEnabled()) }
    // The hardware check runs once and is remembered, not repeated on each recomposition.
    val biometricHardwareReady = remember { BiometricHelper.isBiometricAvailable(context) }
    val showAboutSheet = remember { mutableStateOf(false) }
    val showLogoutConfirmDialog = remember { mutableStateOf(false) }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    // A non-null value holds a freshly created key and makes the key dialog show; null hides it.
    val revealedKey = remember { mutableStateOf<String?>(null) }

    LazyColumn(modifier = Modifier.fillMaxSize().background(slate950)) {
        item {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
                // Name and phone are read from sessionManager on each recomposition of this item,
                // not stored in state.
                Text(sessionManager.getUserName(), color = slate100, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text(sessionManager.getUserPhone(), color = slate400, fontSize = 13.sp)
            }
        }
        item {
            // This call takes the context, the dialog flags and the biometric states, so it
            // resolves to another ProfileTabContent overload that draws the rows.
            ProfileTabContent(
                context, showAppLockDialog, showRecoveryUnlockDialog, biometricHardwareReady, sessionManager,
                biometricEnabled, showAboutSheet, showLogoutConfirmDialog, showDeleteConfirmDialog,
            )
        }
    }

    // Each dialog is drawn after the list and only while its flag is true; closing one resets its
    // flag.
    if (showAppLockDialog.value) ChangePinDialog(sessionManager, onDismiss = { showAppLockDialog.value = false })
    // This dialog gets revealedKey, so setting it also opens the key dialog below.
    if (showRecoveryUnlockDialog.value) RecoveryUnlockDialog(sessionManager, showRecoveryUnlockDialog, revealedKey)
    // This dialog depends only on revealedKey, so it can stay open after the unlock dialog has
    // closed.
    revealedKey.value?.let { key ->
        AlertDialog(
            onDismissRequest = { revealedKey.value = null },
            containerColor = slate900,
            title = { Text("Your recovery key", color = slate100) },
            text = {
                Column {
                    // chunked(4) groups the key for reading; a key "1234567812345678" shows as
                    // "1234 5678 1234 5678", and a length not divisible by four leaves a shorter
                    // last group.
                    Text(key.chunked(4).joinToString(" "), color = amberWarning, fontSize = 20.sp,
                        fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                    Spacer(Modifier.height(8.dp))
                    Text("Keep it offline. With it you can reset your PIN from the lock screen.", color = slate400, fontSize = 12.sp)
                }
            },
            confirmButton = { TextButton(onClick = { revealedKey.value = null }) { Text("Done", color = emeraldSuccess) } },
        )
    }
    // The about sheet closes by resetting its flag when dismissed.
    if (showAboutSheet.value) {
        ModalBottomSheet(onDismissRequest = { showAboutSheet.value = false }, containerColor = slate900) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                Text("About DigiParchi", color = slate100, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(6.dp))
                Text("Version 1.0.4 · Zero commission · Neighborhood retail", color = slate400, fontSize = 12.sp)
                Text("Write a parchi, send it to a store near you, and keep your khata in one place.", color = slate400, fontSize = 12.sp)
                // The support label comes from PlatformConfig.
                Text(PlatformConfig.supportDisplayLabel(), color = slate400, fontSize = 12.sp)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // The flag is cleared before onLogout runs, so the dialog is gone whatever onLogout does next.
    if (showLogoutConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirmDialog.value = false },
            containerColor = slate900,
            title = { Text("Log out?", color = slate100) },
            text = { Text("Your PIN stays on this phone; sign in again with your number.", color = slate400) },
            confirmButton = {
                TextButton(onClick = { showLogoutConfirmDialog.value = false; onLogout() }) { Text("Log out", color = roseError) }
            },
            dismissButton = { TextButton(onClick = { showLogoutConfirmDialog.value = false }) { Text("Cancel", color = slate400) } },
        )
    }
    // Deletion is not done in the app; confirming only opens the web page.
    if (showDeleteConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog.value = false },
            containerColor = slate900,
            title = { Text("Delete account?", color = slate100) },
            text = { Text("You finish the deletion on the web with your PIN. It cannot be undone.", color = slate400) },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirmDialog.value = false
                    try {
                        // The path goes through AppConfig.getWebUrl. When no app can open the
                        // link, the exception is swallowed and nothing visible happens.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getWebUrl("/delete-account"))))
                    } catch (_: Exception) {
                    }
                }) { Text("Continue on web", color = roseError) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmDialog.value = false }) { Text("Cancel", color = slate400) } },
        )
    }
}

/** A row of the profile list: tinted icon, title, subtitle and a chevron. */
@Composable
fun ProfileMenuRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // The bottom padding comes before the background, so the gap between rows is neither painted
    // nor clickable, while the inner padding is both.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .background(cardBackgroundDark, RoundedCornerShape(14.dp))
            .border(1.dp, cardBorderDark, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = slate400, fontSize = 10.5.sp)
        }
        // The auto-mirrored chevron flips to point the other way in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = slate400)
    }
}

/** Opens the support WhatsApp chat from the platform config. */
fun openWhatsAppHelp(context: Context) {
    // The chat link comes from PlatformConfig; the catch below covers a launch that throws.
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(PlatformConfig.supportWhatsAppUrl())),
        )
    } catch (_: Exception) {
        // Any failure to launch the link, such as no app handling it, falls back to
        // showing the phone number.
        Toast.makeText(
            context,
            "WhatsApp not installed. Support: ${PlatformConfig.supportPhoneDisplay()}",
            Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * Keeps only digits and the first four of them, so pasting "12a345" gives "1234"; the field masks
 * the digits and asks for a numeric keyboard.
 */
@Composable
private fun PinField(label: String, value: MutableState<String>) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it.filter(Char::isDigit).take(4) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Changes the PIN on the server; the local PIN (the lock screen's) follows. */
@Composable
private fun ChangePinDialog(sessionManager: SessionManager, onDismiss: () -> Unit) {
    // Every state here is remembered inside the dialog, so it starts empty each time the dialog
    // opens again.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Save checks that both PINs have four digits, then that the two new entries match, and only
    // then starts a request. busy disables Save until the request ends.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = slate900,
        title = { Text("Change PIN", color = slate100) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PinField("Current PIN", current)
                PinField("New 4-digit PIN", newPin)
                PinField("Confirm new PIN", confirm)
                error.value?.let { Text(it, color = roseError, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                if (current.value.length != 4 || newPin.value.length != 4) { error.value = "PINs must be 4 digits."; return@TextButton }
                if (newPin.value != confirm.value) { error.value = "The new PINs do not match."; return@TextButton }
                busy.value = true
                scope.launch {
                    try {
                        // The server checks the current PIN and sets the new one.
                        val res = NetworkModule.apiService.changePin(ChangePinRequest(current.value, newPin.value))
                        if (res.isSuccessful) {
                            // The local PIN changes only after the server accepts, so a failure
                            // leaves both the old PIN and the lock screen as they were.
                            sessionManager.updatePin(newPin.value)
                            Toast.makeText(context, "PIN changed", Toast.LENGTH_SHORT).show()
                            onDismiss()
                        } else {
                            // HTTP 401 is reported as a wrong current PIN; any other failure gets
                            // the general message.
                            error.value = if (res.code() == 401) "Current PIN is incorrect." else "Could not change the PIN."
                        }
                    } catch (e: Exception) {
                        // The exception's own message is shown when it has one.
                        error.value = e.localizedMessage ?: "Network error"
                    } finally {
                        // Runs on every path and re-enables Save after a failure; on success the
                        // dialog has already been dismissed.
                        busy.value = false
                    }
                }
            }) { Text("Save", color = emeraldSuccess) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = slate400) } },
    )
}

/** Asks for the PIN, then creates a new recovery key (generateRecoveryCodeAction) to show. */
@Composable
private fun RecoveryUnlockDialog(
    sessionManager: SessionManager,
    show: MutableState<Boolean>,
    revealedKey: MutableState<String?>,
) {
    // Like ChangePinDialog, the entered PIN, error and busy flag start empty whenever the dialog
    // opens.
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Unlock stays disabled until exactly four digits are entered and while busy. A tap sets busy
    // and clears any old error, then hands every state to generateRecoveryCodeAction; those states
    // are how its outcome reaches this dialog and the key dialog in ProfileTabContent.
    AlertDialog(
        onDismissRequest = { show.value = false },
        containerColor = slate900,
        title = { Text("Unlock recovery key", color = slate100) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Enter your PIN to create a new 16-digit key. Any older key stops working.", color = slate400, fontSize = 12.sp)
                PinField("Your PIN", pin)
                error.value?.let { Text(it, color = roseError, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value && pin.value.length == 4, onClick = {
                busy.value = true
                error.value = null
                scope.launch { generateRecoveryCodeAction(sessionManager, pin, revealedKey, show, error, busy) }
            }) { Text("Unlock", color = emeraldSuccess) }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("Cancel", color = slate400) } },
    )
}
