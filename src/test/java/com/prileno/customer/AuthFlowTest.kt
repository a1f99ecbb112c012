/*
 * Drives MainActivity through sign-up, login, the PIN lock and PIN recovery, with a TestBackend
 * that answers each API path with canned JSON. Each test queues its replies before launch(), acts
 * on the screen by visible text, then checks what shows, what the backend received and what
 * SessionManager holds. setUp starts the backend and keeps the SessionManager it returns.
 * signedIn() is called before launch, so the app opens on the PIN lock instead of the login
 * screen. The compose rule runs inside the backend rule, so the backend is up before any screen
 * starts.
 */
package com.prileno.customer

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Sign-up, login, the PIN lock and PIN recovery, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AuthFlowTest {

    /**
     * Order 0 makes this the outer rule: it wraps the compose rule below.
     */
    @get:Rule(order = 0)
    val backend = TestBackend()

    // A standard test dispatcher resumes the screens' coroutines on the main thread, as on a device.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Set in setUp from backend.start(), so it is read only inside tests.
     */
    private lateinit var session: SessionManager

    /**
     * One user object, shared by every auth reply so that each flow ends with the same signed-in
     * user 7.
     */
    private val user = """{"id":7,"name":"Asha","phone":"5550000001","landmark":"Temple","country_code":"IN","currency_code":"INR","currency_symbol":"₹"}"""
    /**
     * Builds an auth reply. recovery_code is put in only when given: auth("1111222233334444")
     * yields ..."token":"tok-7","recovery_code":"1111222233334444","user":{...}, and auth() leaves
     * the key out.
     */
    private fun auth(recoveryCode: String? = null) =
        """{"message":"ok","token":"tok-7",${recoveryCode?.let { "\"recovery_code\":\"$it\"," } ?: ""}"user":$user}"""

    @Before
    fun setUp() {
        session = backend.start()
    }

    @After
    fun tearDown() = backend.stop()

    private fun launch() = backend.launch()
    /**
     * Matches an editable node whose text contains the label as a substring, so a label such as
     * "Answer 1:" still finds its field.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
    /**
     * Stores token, user 7 and PIN 1234 directly, as a past login would have, so the next launch
     * shows the PIN lock.
     */
    private fun signedIn() = session.saveUserSession("tok-7", 7, "Asha", "5550000001", "1234")

    /**
     * Phone first, then PIN, then the button; the PIN is the only value that changes between
     * tests.
     */
    private fun logIn(pin: String) {
        field("Phone / Mobile").performTextInput("5550000001")
        field("4-Digit PIN").performTextInput(pin)
        tap("Log In Securely")
    }

    /**
     * Taps one keypad key per digit, e.g. "1234" taps "1", "2", "3", "4".
     */
    private fun keypad(pin: String) = pin.forEach { tap(it.toString()) }
    private fun tap(text: String) = compose.tap(text)
    private fun shows(text: String) = compose.shows(text)

    @Test
    fun startWithoutSessionShowsLogin() {
        launch()
        shows("Welcome back")
        shows("Log In Securely")
    }

    @Test
    fun registerEndsAtRecoveryKeyThenMainShell() {
        // Queued before launch, because the register request is sent while the test is still on
        // screen.
        backend.reply("/api/auth/register", auth(recoveryCode = "1111222233334444"))
        launch()
        tap("New to SlipBook? Register Account")
        field("Full Name").performTextInput("Asha")
        field("Phone / Mobile").performTextInput("5550000001")
        field("Nearby Landmark").performTextInput("Temple")
        tap("Next")
        field("Answer 1:").performTextInput("Blue School")
        field("Answer 2:").performTextInput("Pune")
        field("Answer 3:").performTextInput("Rao")
        tap("Next")
        field("Create 4-Digit PIN").performTextInput("1234")
        field("Confirm 4-Digit PIN").performTextInput("1234")
        tap("Create Account")
        // The 16-digit key from the reply is shown in groups of four.
        shows("1111 2222 3333 4444")
        tap("I have saved this key in Notes / a safe place")
        tap("Continue to DigiParchi")
        shows("PARCHI")
        // single() fails unless exactly one register request was sent.
        val sent = backend.sent("/api/auth/register").single()
        assertTrue(sent, sent.contains("\"landmark\":\"Temple\"") && sent.contains("\"a2\":\"Pune\""))
        assertEquals("1111222233334444", session.getRecoveryCode())
    }

    @Test
    fun loginWithRightPinReachesMainShell() {
        backend.reply("/api/auth/login", auth())
        launch()
        logIn("1234")
        shows("PARCHI")
        assertEquals("1234", session.getSavedPin())
    }

    @Test
    fun wrongPinAndUnknownPhoneShowTheirMessages() {
        // Two replies on one path are used in the order queued: the first login gets 401 and the
        // second gets 404.
        backend.reply("/api/auth/login", """{"message":"bad pin"}""", code = 401)
        backend.reply("/api/auth/login", """{"message":"no user"}""", code = 404)
        launch()
        logIn("9999")
        shows("Invalid credentials. Please verify your 4-digit PIN.")
        // The fields keep their text, so this second tap sends another login and takes the 404.
        tap("Log In Securely")
        shows("No account found with this mobile number.")
    }

    @Test
    fun restartWithSessionShowsPinLockAndRightPinUnlocks() {
        signedIn()
        launch()
        shows("Reset PIN (OTP)")
        keypad("1234")
        shows("PARCHI")
    }

    @Test
    fun threeWrongPinsLockWithCountdown() {
        signedIn()
        launch()
        // Three wrong 4-digit PINs in a row trigger the lock.
        repeat(3) { keypad("9999") }
        shows("Account temporarily locked")
        // The countdown starts from thirty minutes, so a moment later it reads 29:5x.
        shows("(29:5")
        assertTrue(session.isPinLocked())
    }

    @Test
    fun logOutFromLockReturnsToLoginWithSessionCleared() {
        signedIn()
        launch()
        // Log Out is offered on the PIN lock itself, without unlocking.
        tap("Log Out")
        shows("Welcome back")
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun recoveryFromLoginByAnswersThenNewPinLogsIn() {
        // has_recovery_code false, so the dialog asks the three questions rather than offering the
        // master key.
        backend.reply("/api/auth/recover-pin/init", """{"q1":"First school?","q2":"Born where?","q3":"Mother's name?","has_recovery_code":false}""")
        // The one-second delay keeps the reset in flight long enough for the spinner to be found
        // and tapped.
        backend.reply("/api/auth/recover-pin/verify", auth(), delayMs = 1_000)
        backend.reply("/api/auth/login", auth())
        launch()
        field("Phone / Mobile").performTextInput("5550000001")
        tap("Forgot PIN?")
        shows("Born where?")
        // Index 0 is skipped; the answers go to the next three fields, then the new PIN twice.
        val inDialog = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        listOf("Blue School", "Pune", "Rao", "4321", "4321").forEachIndexed { i, text -> inDialog[i + 1].performTextInput(text) }
        tap("Reset PIN")
        val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate) and hasAnyAncestor(isDialog())
        compose.waitUntil(5_000) { compose.onAllNodes(spinner).fetchSemanticsNodes().isNotEmpty() }
        // single() on the verify requests below fails if this extra tap sent a second reset.
        compose.onNode(spinner).performClick() // a second tap while the reset is in flight sends nothing
        // Success is reported by a toast, so the test waits for its text.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast()?.startsWith("PIN reset successfully") == true }
        assertTrue(backend.sent("/api/auth/recover-pin/verify").single().contains("\"new_pin\":\"4321\""))
        field("4-Digit PIN").performTextInput("4321")
        tap("Log In Securely")
        shows("PARCHI")
        // The login carries the new PIN, which proves the reset took effect for the next sign-in.
        assertTrue(backend.sent("/api/auth/login").single().contains("\"pin\":\"4321\""))
    }

    @Test
    fun recoveryFromLockByMasterKeyThenNewPinWorks() {
        // has_recovery_code true makes the 16-digit master key option available.
        backend.reply("/api/auth/recover-pin/init", """{"q1":"First school?","q2":"Born where?","q3":"Mother's name?","has_recovery_code":true}""")
        backend.reply("/api/auth/recover-pin/master-key", auth())
        backend.reply("/api/auth/login", auth())
        signedIn()
        launch()
        // The reset is reached from the PIN lock here, not from the login screen.
        tap("Reset PIN (OTP)")
        tap("16-Digit Master Key")
        val inDialog = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // As in the answers flow, the first dialog field is skipped; then key, new PIN and
        // confirmation.
        listOf("1111222233334444", "4321", "4321").forEachIndexed { i, text -> inDialog[i + 1].performTextInput(text) }
        tap("Reset PIN")
        // A master-key reset ends on the login screen, not in the app.
        shows("Welcome back")
        // The new PIN is saved locally before the user logs in again.
        assertEquals("4321", session.getSavedPin())
        assertTrue(backend.sent("/api/auth/recover-pin/master-key").single().contains("\"recovery_code\":\"1111222233334444\""))
        logIn("4321")
        shows("PARCHI")
        assertTrue(backend.sent("/api/auth/login").single().contains("\"pin\":\"4321\""))
    }
}
