/*
 * Checks whether weak-class biometrics can be used and shows the system prompt for them. All three
 * public functions share the same authenticator set, so the availability check and the prompt
 * always agree. Callers can check availability first, since the prompt itself reports an
 * unavailable sensor only through onError. The results arrive through callbacks on the main
 * thread.
 */
package com.prileno.customer.utils

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricHelper {

    /**
     * BIOMETRIC_WEAK allows class 2 and class 3 biometrics but not the device credential. That is
     * why the prompt must set a negative button.
     */
    private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK

    private fun status(context: Context): Int =
        BiometricManager.from(context).canAuthenticate(AUTHENTICATORS)

    fun isBiometricAvailable(context: Context): Boolean =
        status(context) == BiometricManager.BIOMETRIC_SUCCESS

    /** Why fingerprint unlock can or can't be used on this device. */
    fun availabilityMessage(context: Context): String = when (status(context)) {
        // Any other status, such as one requiring a security update, falls through to the generic
        // unsupported message.
        BiometricManager.BIOMETRIC_SUCCESS -> "Fingerprint unlock is available"
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "This device has no fingerprint sensor"
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "Fingerprint sensor is unavailable right now"
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "No fingerprint enrolled. Add one in device Settings"
        else -> "Fingerprint unlock is not supported on this device"
    }

    fun showBiometricPrompt(
        activity: FragmentActivity,
        title: String = "Unlock DigiParchi",
        subtitle: String = "Confirm your fingerprint",
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            // onAuthenticationFailed is not overridden, so a finger that does not match lets the
            // prompt retry on its own. Tapping "Use PIN" or cancelling arrives at onError with the
            // library's error text.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("Use PIN")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        // A new prompt is built on each call and bound to the given FragmentActivity, with
        // callbacks posted to the main executor.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
    }
}
