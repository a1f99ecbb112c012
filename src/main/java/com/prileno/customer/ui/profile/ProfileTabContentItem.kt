/*
 * Renders the profile tab's settings list in three labelled sections: security, support and about,
 * and account actions. Most rows only set one of the caller's MutableState flags to true, so the
 * caller decides what dialog or sheet appears. The fingerprint switch is the exception and does
 * its work here. Turning it off saves the change at once, while turning it on first needs a
 * successful biometric prompt. The support and privacy rows hand off outside the app, through
 * openWhatsAppHelp and an ACTION_VIEW intent.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.prileno.customer.ui.theme.cardBackgroundDark
import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.emeraldLight
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.indigoLight
import com.prileno.customer.ui.theme.roseError
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate300
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate500
import com.prileno.customer.ui.theme.slate800
import com.prileno.customer.ui.theme.slate950
import com.prileno.customer.utils.AppConfig
import com.prileno.customer.utils.BiometricHelper
import com.prileno.customer.utils.SessionManager

/**
 * This is an extension on LazyItemScope, so it can only be called from inside a lazy list item.
 * The caller owns every MutableState passed in and reads those flags to show dialogs.
 * biometricHardwareReady comes in already computed, and biometricEnabled is expected to reflect
 * the value stored through sessionManager.
 */
@Composable
fun LazyItemScope.ProfileTabContent(
    context: Context,
    showAppLockDialog: MutableState<Boolean>,
    showRecoveryUnlockDialog: MutableState<Boolean>,
    biometricHardwareReady: Boolean,
    sessionManager: SessionManager,
    biometricEnabled: MutableState<Boolean>,
    showAboutSheet: MutableState<Boolean>,
    showLogoutConfirmDialog: MutableState<Boolean>,
    showDeleteConfirmDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "SECURITY & LOGIN",
            color = slate400,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.2.sp,
            modifier = Modifier.padding(start = 2.dp, bottom = 8.dp)
        )
        // The tap only raises showAppLockDialog. The PIN change itself happens wherever the caller
        // handles that flag.
        ProfileMenuRow(
            icon = Icons.Default.Lock,
            iconTint = indigoLight,
            title = "Change PIN",
            subtitle = "Update your 4-digit login PIN",
            onClick = {
                showAppLockDialog.value = true
            }
        )
        Spacer(Modifier.height(8.dp))
        // The subtitle mentions PIN protection, but the click here only sets
        // showRecoveryUnlockDialog. Any PIN check belongs to the caller's dialog.
        ProfileMenuRow(
            icon = Icons.Default.Key,
            iconTint = amberWarning,
            title = "16-Digit Recovery Key",
            subtitle = "PIN-protected · copy & keep offline",
            onClick = {
                showRecoveryUnlockDialog.value = true
            }
        )
        Spacer(Modifier.height(8.dp))
        // This row is built by hand rather than with ProfileMenuRow because it needs a trailing
        // Switch. It copies the card look with a 14dp rounded clip, a background and a 1dp border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(cardBackgroundDark)
                .border(1.dp, cardBorderDark, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the icon and text all the width the Switch leaves over. Long
            // availability messages therefore wrap instead of pushing the switch off the row.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The tint follows hardware readiness, not the saved setting. An enabled toggle
                // with unusable hardware still shows a grey icon.
                Icon(
                    Icons.Default.Fingerprint,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (biometricHardwareReady) emeraldSuccess else slate500
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        "Fingerprint Unlock",
                        color = slate100,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // When the hardware is not ready, the subtitle shows the reason text from
                    // BiometricHelper.availabilityMessage instead of the fixed description.
                    Text(
                        if (biometricHardwareReady) "Unlock the app with fingerprint or face" else BiometricHelper.availabilityMessage(
                            context
                        ),
                        color = slate400,
                        fontSize = 10.5.sp
                    )
                }
            }
            // checked is driven only by biometricEnabled.value. If a tap's handler returns without
            // changing that state, the switch stays where it was.
            Switch(
                checked = biometricEnabled.value,
                onCheckedChange = { on ->
                    if (!on) {
                        biometricEnabled.value = false
                        sessionManager.setBiometricEnabled(false)
                        Toast.makeText(context, "Fingerprint unlock off", Toast.LENGTH_SHORT)
                            .show()
                        return@Switch
                    }
                    if (!biometricHardwareReady) {
                        Toast.makeText(
                            context,
                            BiometricHelper.availabilityMessage(context),
                            Toast.LENGTH_LONG
                        ).show()
                        return@Switch
                    }
                    val act = (context as? FragmentActivity) ?: run {
                        Toast.makeText(context, "Fingerprint setup failed", Toast.LENGTH_SHORT)
                            .show()
                        return@Switch
                    }
                    BiometricHelper.showBiometricPrompt(
                        activity = act,
                        title = "Enable Fingerprint",
                        subtitle = "Confirm fingerprint to turn on app unlock",
                        onSuccess = {
                            biometricEnabled.value = true
                            sessionManager.setBiometricEnabled(true)
                            Toast.makeText(context, "Fingerprint unlock on ✓", Toast.LENGTH_SHORT)
                                .show()
                        },
                        onError = { msg ->
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                        }
                    )
                },
                // Stays enabled while on so it can still be turned off without usable hardware
                enabled = biometricHardwareReady || biometricEnabled.value,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = slate950,
                    checkedTrackColor = emeraldSuccess,
                    uncheckedThumbColor = slate400,
                    uncheckedTrackColor = slate800
                )
            )
        }
        // The same 14dp gap and 11sp ExtraBold heading style mark the start of each section.
        Spacer(Modifier.height(14.dp))
        Text(
            text = "SUPPORT & ABOUT",
            color = slate400,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.2.sp,
            modifier = Modifier.padding(start = 2.dp, bottom = 8.dp)
        )
        // Opening WhatsApp is left entirely to openWhatsAppHelp, which receives only the context.
        ProfileMenuRow(
            Icons.Default.Headphones,
            emeraldSuccess,
            "DigiParchi Support",
            "WhatsApp support & help chat",
            onClick = { openWhatsAppHelp(context) }
        )
        // The version in the subtitle is fixed text in this row. It is not read from the build, so
        // it must be edited by hand when the version changes.
        ProfileMenuRow(
            Icons.Default.Info,
            slate300,
            "About DigiParchi",
            "Version 1.0.4 • Learn more",
            onClick = { showAboutSheet.value = true }
        )
        // The privacy URL is built from AppConfig.getWebUrl with the "/privacy" path and opened in
        // whatever app handles ACTION_VIEW.
        ProfileMenuRow(
            Icons.Default.Policy,
            emeraldLight,
            "Privacy Policy",
            "How DigiParchi collects and uses your data",
            onClick = {
                try {
                    // Any exception here is dropped, for example ActivityNotFoundException when no
                    // app can open the URL. In that case the tap simply does nothing.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getWebUrl("/privacy"))))
                } catch (_: Exception) {
                }
            }
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "ACCOUNT ACTIONS",
            color = slate400,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.2.sp,
            modifier = Modifier.padding(start = 2.dp, bottom = 8.dp)
        )
        // The whole card is clickable and only raises showLogoutConfirmDialog. The actual logout
        // waits for the caller's confirmation dialog.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, roseError.copy(alpha = 0.28f), RoundedCornerShape(16.dp))
                .clickable { showLogoutConfirmDialog.value = true },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = roseError.copy(alpha = 0.10f))
        ) {
            // The icon and label use roseError at full alpha. The card fill (0.10) and border
            // (0.28) use faded versions of the same colour.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.Logout,
                    contentDescription = null,
                    tint = roseError,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    "Log Out",
                    color = roseError,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
        // The 28dp gap, twice the section spacing, sets the delete row apart from Log Out.
        Spacer(Modifier.height(28.dp))
        // The tint is roseError at 0.55 alpha, dimmer than Log Out. The tap only raises
        // showDeleteConfirmDialog, and the PIN-on-web step described in the subtitle is not
        // carried out here.
        ProfileMenuRow(
            Icons.Default.PersonRemove,
            roseError.copy(alpha = 0.55f),
            "Delete Account…",
            "Confirm first — then enter PIN on web. Cannot be undone.",
            onClick = { showDeleteConfirmDialog.value = true }
        )
    }
}
