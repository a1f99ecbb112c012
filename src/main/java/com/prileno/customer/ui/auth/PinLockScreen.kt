/*
 * Draws a full-screen unlock gate that accepts a 4-digit PIN or, where enabled, a biometric
 * prompt, and calls onUnlockSuccess only after one of them succeeds. Its state is held in
 * remembered Compose values: the typed digits, the error text, the recovery-dialog flag and the
 * remaining lock time. Three LaunchedEffects drive that state: a one-shot startup check, a
 * per-second lock countdown keyed on whether a lock is active, and a checker keyed on the typed
 * PIN that acts at four digits. Key presses go through onKeyPress into enteredPin, which in turn
 * restarts the checker. Failure counts, lockout timing and the stored PIN live in SessionManager,
 * so the checker and countdown query it again when they act instead of relying on values read
 * during composition.
 */
package com.prileno.customer.ui.auth

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.model.CustomerCountries
import com.prileno.customer.ui.theme.EmeraldSuccess
import com.prileno.customer.ui.theme.IndigoPrimary
import com.prileno.customer.ui.theme.RoseError
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate300
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate600
import com.prileno.customer.ui.theme.Slate700
import com.prileno.customer.ui.theme.Slate800
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.utils.BiometricHelper
import com.prileno.customer.utils.SessionManager
import kotlin.math.max
import kotlinx.coroutines.delay

/**
 * Parent supplies the two exits: onUnlockSuccess after a matching PIN or biometric success, and
 * onNavigateToLogin for a missing PIN, a completed PIN reset or the Log Out button.
 */
@Composable
fun PinLockScreen(
    onUnlockSuccess: () -> Unit,
    onNavigateToLogin: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    val sessionManager = com.prileno.customer.DigiParchiCustomerApp.instance.sessionManager

    var enteredPin by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var showRecoveryDialog by remember { mutableStateOf(false) }
    // Seeded from SessionManager so a lock that is still running survives leaving and reopening
    // the screen; everything derived from isLocked keys off this value.
    var lockRemainingMs by remember { mutableStateOf(sessionManager.getPinLockRemainingMs()) }

    // Read once per composition and used only by the startup effect; the PIN checker reads the
    // stored PIN again at check time.
    val savedPin = sessionManager.getSavedPin()
    val bioAvailable = BiometricHelper.isBiometricAvailable(context)
    val bioEnabled = sessionManager.isBiometricEnabled()
    // Biometric unlock needs both device support and the user's opt-in; this flag picks the
    // bottom-left key and the subtitle and decides whether the startup prompt appears.
    val canUseBio = bioAvailable && bioEnabled
    val isLocked = lockRemainingMs > 0L

    // Rounds up to whole seconds with a floor of one, so a lock never shows "0:00" while still
    // active; for example 61,500 ms becomes 62 s and shows "1:02", and 1 ms shows "0:01".
    fun formatLockMessage(remainingMs: Long): String {
        val totalSec = max((remainingMs + 999) / 1000, 1L)
        val mins = totalSec / 60
        val secs = totalSec % 60
        return "Account temporarily locked due to multiple incorrect attempts. " +
            "Please try again after 30 minutes or reset your PIN. (${mins}:${secs.toString().padStart(2, '0')} left)"
    }

    // Keyed on isLocked, so the loop restarts whenever a lock starts or ends; with no lock it
    // reads zero on the first pass and exits at once, and during a lock it refreshes the countdown
    // text every second.
    LaunchedEffect(isLocked) {
        while (true) {
            val remaining = sessionManager.getPinLockRemainingMs()
            lockRemainingMs = remaining
            if (remaining <= 0L) {
                // Clears the message only if it is the lock text, so an unrelated message such as
                // a session notice stays visible after the countdown ends.
                if (errorMessage?.contains("temporarily locked", ignoreCase = true) == true) {
                    errorMessage = null
                }
                break
            }
            errorMessage = formatLockMessage(remaining)
            delay(1000)
        }
    }

    // Runs once on first composition; the order matters because a missing PIN must send the user
    // to login, and an active lock must block the automatic biometric prompt.
    LaunchedEffect(Unit) {
        if (savedPin.isNullOrBlank()) {
            errorMessage = "Session expired — please log in again"
            sessionManager.clearSession()
            onNavigateToLogin()
            return@LaunchedEffect
        }
        if (sessionManager.isPinLocked()) {
            lockRemainingMs = sessionManager.getPinLockRemainingMs()
            errorMessage = formatLockMessage(lockRemainingMs)
            return@LaunchedEffect
        }
        // canUseBio is captured from the first composition; the biometric prompt needs a
        // FragmentActivity host, so a plain context falls back to PIN entry with a message.
        if (canUseBio) {
            val activity = context as? androidx.fragment.app.FragmentActivity
            if (activity == null) {
                errorMessage = "Fingerprint unlock unavailable — use your PIN"
                return@LaunchedEffect
            }
            // The empty onError leaves the user on the PIN pad without any text when the automatic
            // prompt is cancelled or fails; the bio key passes its errors through instead.
            BiometricHelper.showBiometricPrompt(
                activity = activity,
                onSuccess = {
                    sessionManager.clearPinLockout()
                    onUnlockSuccess()
                },
                onError = { }
            )
        }
    }

    // Restarts on every change to enteredPin but acts only at exactly four digits; setting
    // enteredPin back to "" restarts it again with nothing to do.
    LaunchedEffect(enteredPin) {
        if (enteredPin.length == 4) {
            // The lock is checked again here because it may have started after the last digit was
            // typed; the digits are dropped so a locked attempt is never compared.
            if (sessionManager.isPinLocked()) {
                lockRemainingMs = sessionManager.getPinLockRemainingMs()
                errorMessage = formatLockMessage(lockRemainingMs)
                enteredPin = ""
                return@LaunchedEffect
            }
            // A PIN cleared from storage since the screen opened is treated as an expired session
            // rather than as a wrong guess.
            val currentPin = sessionManager.getSavedPin()
            if (currentPin.isNullOrBlank()) {
                errorMessage = "Session expired — please log in again"
                sessionManager.clearSession()
                onNavigateToLogin()
            } else if (enteredPin == currentPin) {
                sessionManager.clearPinLockout()
                onUnlockSuccess()
            } else {
                // On a wrong PIN, recordPinFailure both counts the failure and reports the new
                // lock length; a positive result sets lockRemainingMs, which flips isLocked and
                // starts the countdown effect.
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                val lockMs = sessionManager.recordPinFailure()
                if (lockMs > 0L) {
                    lockRemainingMs = sessionManager.getPinLockRemainingMs()
                    errorMessage = formatLockMessage(lockRemainingMs)
                } else {
                    // The attempts left are counted against PIN_MAX_FAILURES after the failure is
                    // recorded and clamped at 0. For example, a failed count of 1 shows "2
                    // attempt(s) remaining".
                    val left = max(SessionManager.PIN_MAX_FAILURES - sessionManager.getPinFailedCount(), 0)
                    errorMessage = "Incorrect 4-digit PIN. Multiple failed attempts will lock the account. " +
                        "$left attempt(s) remaining."
                }
                // Only a wrong PIN clears the dots; on success the four digits stay shown while
                // the caller navigates away.
                enteredPin = ""
            }
        }
    }

    // Every keypad button routes here; digits and "del" only edit enteredPin, and checking a
    // complete PIN is left to the enteredPin effect.
    fun onKeyPress(key: String) {
        // Locked keys are already disabled in the layout; this guard also refreshes the lock text
        // with the current remaining time.
        if (isLocked) {
            errorMessage = formatLockMessage(sessionManager.getPinLockRemainingMs())
            return
        }
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        when (key) {
            "bio" -> {
                val activity = context as? androidx.fragment.app.FragmentActivity
                if (activity == null) {
                    errorMessage = "Fingerprint unlock unavailable — use your PIN"
                    return
                }
                // Availability is checked again at tap time because device biometric state can
                // change after composition; the helper supplies the message shown.
                if (!BiometricHelper.isBiometricAvailable(context)) {
                    errorMessage = BiometricHelper.availabilityMessage(context)
                    return
                }
                BiometricHelper.showBiometricPrompt(
                    activity = activity,
                    onSuccess = {
                        sessionManager.clearPinLockout()
                        onUnlockSuccess()
                    },
                    onError = { msg -> errorMessage = msg }
                )
            }
            "del" -> {
                // Deleting from an empty PIN does nothing; like digit entry, it clears only an
                // "Incorrect" message, so lock and session messages stay.
                if (enteredPin.isNotEmpty()) {
                    enteredPin = enteredPin.dropLast(1)
                    if (errorMessage?.contains("Incorrect", ignoreCase = true) == true) {
                        errorMessage = null
                    }
                }
            }
            "blank" -> { }
            else -> {
                // The cap at four stops extra taps while the checker is still running, before it
                // resets the field.
                if (enteredPin.length < 4) {
                    enteredPin += key
                    if (errorMessage?.contains("Incorrect", ignoreCase = true) == true) {
                        errorMessage = null
                    }
                }
            }
        }
    }

    // SpaceBetween on the inner column pins the header to the top, the action links to the bottom
    // and the keypad in between.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Slate900)
            .padding(24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 32.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header Section
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(IndigoPrimary),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "DP",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    "Welcome Back",
                    style = MaterialTheme.typography.headlineMedium,
                    color = Slate100
                )

                // Lock state is checked first, so a locked screen never suggests fingerprint
                // unlock even when it is enabled.
                Text(
                    if (isLocked) {
                        "PIN entry locked — wait or reset PIN"
                    } else if (canUseBio) {
                        "Use fingerprint, or enter your 4-digit PIN"
                    } else {
                        "Enter your 4-digit secure PIN"
                    },
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Slate400,
                    textAlign = TextAlign.Center
                )

                // PIN Fields Row (4 Fields)
                Spacer(modifier = Modifier.height(32.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Dot i counts as filled when i is below the PIN length; with "73" typed, dots
                    // 0 and 1 fill and scale to 1.2 while dots 2 and 3 stay outlined.
                    repeat(4) { index ->
                        val isFilled = index < enteredPin.length
                        val targetScale = if (isFilled) 1.2f else 1.0f
                        // Always called four times in the same order, so each dot keeps its own
                        // spring animation across recompositions.
                        val scale = animateFloatAsState(
                            targetValue = targetScale,
                            animationSpec = spring(),
                            label = "pin_dot_scale"
                        ).value

                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .scale(scale)
                                .clip(CircleShape)
                                .background(
                                    if (isFilled) IndigoPrimary else Color.Transparent
                                )
                                .border(
                                    width = 2.dp,
                                    color = if (isFilled) IndigoPrimary else Slate600,
                                    shape = CircleShape
                                )
                        )
                    }
                }

                // Only one message shows at a time; each path above overwrites errorMessage rather
                // than adding to it.
                errorMessage?.let {
                    Text(
                        it,
                        modifier = Modifier
                            .padding(top = 16.dp),
                        color = RoseError,
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Keypad 3x4 Layout
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The bottom-left key becomes "blank" when biometrics are off or a lock is active,
                // which takes the fingerprint option away during a lockout.
                val rows = listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                    listOf(if (canUseBio && !isLocked) "bio" else "blank", "0", "del")
                )

                rows.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(0.85f),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Every key except "blank" is disabled during a lock; "blank" stays marked
                        // enabled, but KeypadButton gives it no click handler.
                        row.forEach { key ->
                            KeypadButton(
                                text = key,
                                onClick = { onKeyPress(key) },
                                enabled = !isLocked || key == "blank"
                            )
                        }
                    }
                }
            }

            // Bottom Text Actions
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // PIN reset stays reachable during a lock, since the lock message directs the user
                // here.
                TextButton(
                    onClick = { showRecoveryDialog = true }
                ) {
                    Text(
                        "Reset PIN (OTP)",
                        style = MaterialTheme.typography.labelMedium,
                        color = IndigoPrimary
                    )
                }

                TextButton(
                    onClick = onNavigateToLogin
                ) {
                    Text(
                        "Log Out",
                        style = MaterialTheme.typography.labelMedium,
                        color = Slate400
                    )
                }
            }
        }
    }

    // The country is found from the stored country code, and its dial code and digit limits are
    // passed to the recovery dialog along with the stored phone number.
    if (showRecoveryDialog) {
        val country = CustomerCountries.findByCode(sessionManager.getCountryCode())
        val userPhone = sessionManager.getUserPhone()
        
        // On success the new PIN is stored, then the session is cleared and local lock and entry
        // state reset before leaving for login, so reaching this screen again starts from a clean
        // state.
        PinRecoveryDialog(
            phone = userPhone,
            phoneMinDigits = country.phoneMinDigits,
            phoneMaxDigits = country.phoneMaxDigits,
            dialCode = country.dialCode,
            onDismiss = { showRecoveryDialog = false },
            onSuccess = { newPin ->
                sessionManager.updatePin(newPin)
                sessionManager.clearSession()
                lockRemainingMs = 0L
                showRecoveryDialog = false
                enteredPin = ""
                onNavigateToLogin()
            }
        )
    }
}

/**
 * Draws one round 72 dp key; the text selects a backspace icon, a fingerprint icon, nothing, or
 * the digit itself.
 */
@Composable
fun KeypadButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // A "blank" key keeps its size in the row so the grid stays aligned, but it has no background,
    // border or click handler.
    val isBlank = text == "blank"

    Box(
        modifier = Modifier
            .size(72.dp)
            .clip(CircleShape)
            .then(
                if (isBlank) Modifier
                else {
                    // indication = null turns off the press ripple; the haptic tick in onKeyPress
                    // is the only press feedback.
                    val interactionSource = remember { MutableInteractionSource() }
                    // A disabled key keeps its shape but dims its background to 45% alpha and its
                    // content to Slate600.
                    Modifier
                        .background(if (enabled) Slate800 else Slate800.copy(alpha = 0.45f))
                        .border(1.dp, Slate700, CircleShape)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            enabled = enabled,
                            onClick = onClick
                        )
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The fingerprint icon keeps one tint regardless of enabled, since "bio" only appears when
        // no lock is active.
        when (text) {
            "del" -> {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Backspace,
                    contentDescription = "Delete",
                    modifier = Modifier.size(24.dp),
                    tint = if (enabled) Slate300 else Slate600
                )
            }
            "bio" -> {
                Icon(
                    imageVector = Icons.Default.Fingerprint,
                    contentDescription = "Biometric",
                    modifier = Modifier.size(28.dp),
                    tint = EmeraldSuccess
                )
            }
            "blank" -> { }
            else -> {
                Text(
                    text,
                    color = if (enabled) Slate100 else Slate600,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
