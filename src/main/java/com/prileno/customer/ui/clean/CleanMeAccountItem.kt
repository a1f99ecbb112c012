/*
 * Renders a settings row that turns fingerprint unlock on and off. The shared MutableState
 * biometricEnabled drives the Switch, and each change is also written through
 * SessionManager.setBiometricEnabled. Turning off takes effect at once. Turning on goes through
 * onBiometricToggle, which checks hardware readiness and that the context is a FragmentActivity,
 * then shows the biometric prompt and calls onBiometricEnrolled only on success. Content draws the
 * row as an item inside a lazy list.
 */
package com.prileno.customer.ui.clean

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.prileno.customer.ui.theme.EmeraldLight
import com.prileno.customer.ui.theme.EmeraldPrimary
import com.prileno.customer.ui.theme.OnMint
import com.prileno.customer.ui.theme.Slate500
import com.prileno.customer.ui.theme.Slate800
import com.prileno.customer.ui.theme.Slate950
import com.prileno.customer.utils.BiometricHelper
import com.prileno.customer.utils.SessionManager

/**
 * As a data class, equality and copy cover all four properties, including the Context and the
 * MutableState object itself.
 */
internal data class CleanMeAccountItem(
    val biometricHardwareReady: Boolean,
    val sessionManager: SessionManager,
    val context: Context,
    val biometricEnabled: MutableState<Boolean>
) {
    /**
     * Content reads this as the Switch's checked value, so reading .value during composition
     * recomposes the row whenever biometricEnabled changes.
     */
    val enabled: Boolean
        get() = biometricEnabled.value

    // Turning the switch off stays possible even without biometric hardware.
    val enabledSwitch: Boolean
        get() = biometricHardwareReady || biometricEnabled.value

    // Enabling only takes effect after a successful biometric prompt.
    fun onBiometricToggle(enabled: Boolean) {
        // Switching off clears both the in-memory state and the stored flag without any prompt.
        if (!enabled) {
            biometricEnabled.value = false
            sessionManager.setBiometricEnabled(false)
            Toast.makeText(context, "Fingerprint unlock off", Toast.LENGTH_SHORT).show()
            return
        }

        // The state is left untouched here, so the Switch stays unchecked; the user only sees the
        // helper's explanation.
        if (!biometricHardwareReady) {
            Toast.makeText(context, BiometricHelper.availabilityMessage(context), Toast.LENGTH_LONG)
                .show()
            return
        }

        // The prompt needs a FragmentActivity, so a context of any other kind ends here with
        // nothing changed.
        val activity = context as? FragmentActivity
        if (activity == null) {
            Toast.makeText(context, "Fingerprint setup failed", Toast.LENGTH_SHORT).show()
            return
        }

        // Success calls onBiometricEnrolled. The error lambda only toasts the message the helper
        // passes, so biometricEnabled stays false.
        BiometricHelper.showBiometricPrompt(
            activity,
            "Enable Fingerprint",
            "Turn on app unlock",
            ::onBiometricEnrolled,
            { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
        )
    }

    /**
     * The MutableState is set before persisting, so the Switch flips on the next recomposition
     * regardless of how SessionManager stores the flag.
     */
    fun onBiometricEnrolled() {
        biometricEnabled.value = true
        sessionManager.setBiometricEnabled(true)
        Toast.makeText(context, "Fingerprint unlock on", Toast.LENGTH_SHORT).show()
    }

    @androidx.compose.runtime.Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Slate800.copy(alpha = 0.85f))
                .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tile is emerald when hardware is ready and dark otherwise, in step with the icon
            // tint and the subtitle text.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (biometricHardwareReady) {
                            EmeraldPrimary.copy(alpha = 0.18f)
                        } else {
                            Slate950
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Fingerprint,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (biometricHardwareReady) EmeraldLight else Slate500
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text whatever width the icon, spacer and Switch leave, so long
            // messages wrap or ellipsize instead of pushing the Switch out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Fingerprint unlock",
                    color = SoftInk,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
                Text(
                    text = if (biometricHardwareReady) {
                        "Fingerprint or face unlock"
                    } else {
                        // This is the same availability message the toast shows when enabling is
                        // refused, cut to two lines here.
                        BiometricHelper.availabilityMessage(context)
                    },
                    color = SoftInk.copy(alpha = 0.5f),
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // remember keeps one bound reference to this instance's onBiometricToggle across
            // recompositions and rebuilds it only when sessionManager or context change.
            val onCheckedChange = remember(sessionManager, context) {
                ::onBiometricToggle
            }
            // The Switch never flips by itself: onCheckedChange passes the requested value to
            // onBiometricToggle, and checked changes only when that code writes biometricEnabled.
            Switch(
                checked = enabled,
                onCheckedChange = onCheckedChange,
                enabled = enabledSwitch,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = OnMint,
                    checkedTrackColor = EmeraldPrimary,
                    uncheckedThumbColor = SoftInk.copy(alpha = 0.7f),
                    uncheckedTrackColor = Slate950
                )
            )
        }
    }
}
