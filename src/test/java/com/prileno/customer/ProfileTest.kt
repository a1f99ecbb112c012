/*
 * Drives the Profile tab after unlocking with the saved PIN. It covers changing the PIN, revealing
 * the recovery key, the fingerprint switch, the support and privacy links and signing out. Each
 * test stubs any auth endpoint it hits, then checks the screen, the saved session and the request
 * bodies. Links are checked through the next activity the app started, which openedUri requires to
 * be a view intent.
 */
package com.prileno.customer

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prileno.customer.utils.BiometricHelper
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The Profile tab: PIN, recovery key, fingerprint, support, privacy and sign out, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProfileTest {

    @get:Rule(order = 0)
    val backend = TestBackend()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private lateinit var session: SessionManager
    private val app = ApplicationProvider.getApplicationContext<DigiParchiCustomerApp>()

    @Before
    fun setUp() {
        // The session is kept, so tests can check the saved PIN and the sign-in state directly.
        session = backend.start()
        session.saveUserSession("tok-7", 7, "Asha", "5550000001", "1234")
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Enters the PIN one digit at a time on the keypad. The default matches the PIN saved in
     * setUp.
     */
    private fun unlockedShell(pin: String = "1234") {
        backend.launch()
        pin.forEach { compose.tap(it.toString()) }
        compose.shows("PARCHI")
    }

    private fun openProfile() {
        unlockedShell()
        compose.tap("Profile")
        compose.shows("SECURITY & LOGIN")
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Takes the next started activity, fails unless it is a view intent, and returns its URI.
     */
    private fun openedUri() = shadowOf(app).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString!! }

    @Test
    fun changePinRefusesWrongCurrentPinThenNewPinUnlocks() {
        // The first change attempt gets a 401 and the second gets success.
        backend.reply("/api/auth/change-pin", """{"message":"Current PIN is incorrect."}""", code = 401)
        backend.reply("/api/auth/change-pin", """{"message":"PIN changed"}""")
        openProfile()
        compose.tap("Change PIN")
        field("Current PIN").performTextInput("9999")
        field("New 4-digit PIN").performTextInput("4321")
        field("Confirm new PIN").performTextInput("4321")
        compose.tap("Save")
        compose.shows("Current PIN is incorrect.")
        // A 401 for a wrong current PIN must not sign the user out.
        assertTrue(session.isLoggedIn())
        field("Current PIN").performTextClearance()
        field("Current PIN").performTextInput("1234")
        compose.tap("Save")
        // Waits until the new PIN is stored before checking the body and unlocking with it.
        compose.waitUntil(5_000) { session.getSavedPin() == "4321" }
        // Uses last because the refused attempt also sent a body.
        assertEquals("""{"current_pin":"1234","new_pin":"4321"}""", backend.sent("/api/auth/change-pin").last())
        // Relaunching and unlocking with the new PIN shows that it replaced the old one.
        unlockedShell("4321")
    }

    @Test
    fun recoveryKeyGeneratedWithThePinIsShown() {
        backend.reply("/api/auth/recovery-code/generate", """{"message":"ok","recovery_code":"5555666677778888"}""")
        openProfile()
        compose.tap("16-Digit Recovery Key")
        field("Your PIN").performTextInput("1234")
        compose.tap("Unlock")
        // The sixteen digits are shown in groups of four.
        compose.shows("5555 6666 7777 8888")
        assertEquals("""{"pin":"1234"}""", backend.sent("/api/auth/recovery-code/generate").single())
    }

    @Test
    fun fingerprintSwitchWithoutHardwareShowsWhy() {
        // Makes the platform biometric manager report that it cannot authenticate, and checks that
        // the helper agrees before the screen opens.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)
        assertFalse(BiometricHelper.isBiometricAvailable(app))
        openProfile()
        compose.shows("This device has no fingerprint sensor")
        // Tapping the disabled switch must not turn fingerprint unlock on.
        compose.onNode(isToggleable()).performClick()
        compose.onNode(isToggleable()).assertIsNotEnabled()
        assertFalse(session.isBiometricEnabled())
    }

    @Test
    fun supportOpensWhatsAppAndPrivacyOpensTheWebPage() {
        openProfile()
        compose.tap("DigiParchi Support")
        assertTrue(openedUri().startsWith("https://wa.me/915550100100?text="))
        compose.tap("Privacy Policy")
        assertEquals("https://web.example/privacy", openedUri())
    }

    @Test
    fun signOutAfterConfirmingReturnsToLogin() {
        openProfile()
        // The button is scrolled into view first because it sits below the window.
        compose.onNodeWithText("Log Out").performScrollTo().performClick()
        compose.shows("Log out?")
        compose.tap("Log out")
        compose.shows("Welcome back")
        // Confirming clears the session and returns to the login screen.
        assertFalse(session.isLoggedIn())
    }
}
