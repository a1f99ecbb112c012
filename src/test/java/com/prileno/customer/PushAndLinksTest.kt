/*
 * Drives push messages, app links and the connection banner through the launched activity and the
 * messaging service. Pushes are built as data messages and handed straight to a service created by
 * Robolectric. Tests then check the posted notifications, in-app alerts and screen refreshes.
 * Links arrive as view intents at launch, and tests check whether the app forwards them, opens
 * tracking or a store, or drops them.
 */
package com.prileno.customer

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.prileno.customer.push.DigiParchiFirebaseMessagingService
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Pushes, links and the network banner, through MainActivity and the messaging service. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PushAndLinksTest {

    @get:Rule(order = 0)
    val backend = TestBackend()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private lateinit var session: SessionManager
    private val app = ApplicationProvider.getApplicationContext<DigiParchiCustomerApp>()
    /**
     * An overview with no stores and no pending entries, which shows the empty ledger.
     */
    private val emptyLedger = """{"store_count":0,"pending_actions_count":0,"stores":[],"pending_entries":[]}"""

    @Before
    fun setUp() {
        // Tests save the session themselves, and some do so before building the service rather
        // than before a launch.
        session = backend.start()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Saves the session, launches with the optional intent, unlocks and waits for the shell.
     */
    private fun signedInShell(intent: Intent? = null) {
        session.saveUserSession("tok-7", 7, "Asha", "5550000001", "1234")
        backend.launch(intent)
        compose.unlock()
        compose.shows("PARCHI")
    }

    /**
     * Builds a data-only message from the pairs and passes it straight to the service's receive
     * method.
     */
    private fun push(vararg data: Pair<String, String>) {
        val message = RemoteMessage.Builder("test@fcm.googleapis.com").setMessageId("m-1")
        data.forEach { (k, v) -> message.addData(k, v) }
        Robolectric.buildService(DigiParchiFirebaseMessagingService::class.java).create().get().onMessageReceived(message.build())
    }

    /**
     * Returns every notification posted so far, read through the shadow notification manager.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun bannerShowsOnFailedConnectionTapHidesItAndSuccessClearsIt() {
        val live = session.getCustomBaseUrl()
        // The server is started and shut down at once, so its URL refuses connections and every
        // request fails until the live URL is restored.
        session.setCustomBaseUrl(MockWebServer().apply { start(); shutdown() }.url("/").toString())
        backend.launch()
        compose.onNode(hasSetTextAction() and hasText("Phone / Mobile", substring = true)).performTextInput("5550000001")
        compose.onNode(hasSetTextAction() and hasText("4-Digit PIN")).performTextInput("1234")
        compose.tap("Log In Securely")
        compose.shows("Cannot connect to server")
        // DISMISS hides the banner, and the next failed attempt must show it again.
        compose.tap("DISMISS")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Cannot connect to server", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.tap("Log In Securely")
        compose.shows("Cannot connect to server")
        // With the live URL back and a login reply queued, the next attempt succeeds and the
        // banner must be gone.
        session.setCustomBaseUrl(live)
        backend.reply("/api/auth/login", """{"message":"ok","token":"tok-7","user":{"id":7,"name":"Asha","phone":"5550000001"}}""")
        compose.tap("Log In Securely")
        compose.shows("PARCHI")
        assertTrue(compose.onAllNodesWithText("Cannot connect to server", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun khataPushPostsNotificationAndRefreshesLedger() {
        backend.always("/api/customer/khata/overview", emptyLedger)
        signedInShell()
        compose.tap("Ledger")
        compose.shows("No khata yet")
        // The refreshed overview is swapped in before the push, so the refresh that the push
        // triggers shows the new entry.
        backend.always("/api/customer/khata/overview", """{"store_count":1,"pending_actions_count":1,"stores":[],
            "pending_entries":[{"id":9,"retailer_id":1,"store_name":"Sharma Kirana Store","amount":80.0,"note":"Atta on credit"}]}""")
        push("type" to "khata_debit_pending", "title" to "Khata entry", "body" to "Sharma Kirana Store added ₹80")
        compose.shows("Atta on credit")
        // Exactly one notification is expected, on the service's channel and titled from the
        // push's title.
        val posted = notifications().single()
        assertEquals(DigiParchiFirebaseMessagingService.CHANNEL_ID, posted.channelId)
        assertEquals("Khata entry", posted.extras.getString("android.title"))
    }

    @Test
    fun criticalPushPostsCriticalNotificationAndShowsAppRootAlert() {
        signedInShell()
        push("type" to "item_out_of_stock", "order_id" to "42", "title" to "Item unavailable", "body" to "Paneer is out of stock")
        compose.shows("Paneer is out of stock")
        compose.shows("OPEN ORDER")
        // The notification id is derived from the order: order 42 gives 42 + 92000 = 92042.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42 + 92_000)
        assertEquals("digiparchi_critical_v2", posted.channelId)
    }

    @Test
    fun newTokenIsSavedAndSentWhenSignedIn() {
        session.saveUserSession("tok-7", 7, "Asha", "5550000001", "1234")
        backend.reply("/api/auth/profile", """{"message":"Profile updated"}""")
        // The service is created with no activity running. Because a session exists, the token
        // must be saved and then posted to the profile endpoint.
        Robolectric.buildService(DigiParchiFirebaseMessagingService::class.java).create().get().onNewToken("fcm-xyz")
        assertEquals("fcm-xyz", session.getFcmToken())
        assertEquals("""{"fcm_token":"fcm-xyz"}""", backend.awaitSent("/api/auth/profile").single())
    }

    @Test
    fun storeWhatsAppLinkOpensBrowserAndUnknownLinkIsDropped() {
        val shadowApp = shadowOf(app)
        // Granted, so that the home tab asks for no location and the link's is the only activity started.
        shadowApp.grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        signedInShell(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/store/3/wa"), app, MainActivity::class.java))
        // The app hands the link on as a new view intent carrying the same URI.
        compose.waitUntil(5_000) { shadowApp.peekNextStartedActivity() != null }
        val opened = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://app.example/store/3/wa", opened.dataString)
        // A link that the app does not route is dropped, so no activity is started after
        // unlocking.
        backend.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/coupons/7"), app, MainActivity::class.java))
        compose.unlock()
        compose.shows("PARCHI")
        assertNull(shadowApp.nextStartedActivity)
    }

    @Test
    fun notificationTapOpensThatOrdersTracking() {
        backend.always("/api/orders/42", detailJson(orderJson(42, "packed"), itemJson(1, "Paneer")))
        session.saveUserSession("tok-7", 7, "Asha", "5550000001", "1234")
        push("type" to "order_packed", "order_id" to "42", "title" to "Order packed", "body" to "Ready soon")
        // Launches with the intent that tapping the notification would send, taken from its
        // pending intent.
        backend.launch(shadowOf(notifications().single().contentIntent).savedIntent)
        compose.unlock()
        compose.shows("Status: PACKED")
    }

    @Test
    fun orderAndStoreLinksOpenTrackingAndTheParchiMakerUnderTheServersName() {
        backend.always("/api/orders/42", detailJson(orderJson(42, "pending"), itemJson(1, "Paneer")))
        backend.always("/api/stores", """{"stores":[{"id":3,"name":"Al Noor Grocery","phone":"501234567","category":"Dairy"}]}""")
        backend.always("/api/orders", ordersJson())
        session.saveUserSession("tok-7", 7, "Asha", "5550000001", "1234")
        // A custom-scheme order link opens tracking for order 42.
        backend.launch(Intent(Intent.ACTION_VIEW, Uri.parse("digiparchi://order/42"), app, MainActivity::class.java))
        compose.unlock()
        compose.shows("Status: PENDING")
        // An https store link opens the parchi maker with the name and category from the store
        // list, not from the link's slug.
        backend.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/store/3/some-shop"), app, MainActivity::class.java))
        compose.unlock()
        compose.shows("Al Noor Grocery")
        compose.shows("Dairy")
    }

    @Test
    fun aRouteChangeWhileAStoreLinkLoadsLeavesTheLinkToTheNextRoute() {
        backend.always("/api/customer/khata/overview", """{"store_count":1,"stores":[{"retailer_id":1,"store_name":"Sharma Kirana Store"}]}""")
        // Six slow replies of four seconds each keep every store-list request loading while the
        // test navigates.
        repeat(6) { backend.reply("/api/stores", """{"stores":[{"id":3,"name":"Al Noor Grocery","category":"Dairy"}]}""", delayMs = 4_000) }
        signedInShell(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/store/3/some-shop"), app, MainActivity::class.java))
        compose.tap("Ledger")
        compose.tap("Sharma Kirana Store") // the passbook's route, while the link's store list loads
        // Waits up to 12 seconds for the link, left pending when the route changed, to open its
        // store once the list arrives.
        compose.waitUntil(12_000) { compose.onAllNodesWithText("Al Noor Grocery").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun appRootAlertAcceptOpensTheOrderWithTheSubstituteTaken() {
        backend.reply("/api/orders/42/items/5/substitute/respond", """{"message":"Substitute accepted"}""")
        // After accepting, the detail shows the substitute in place of the original item.
        backend.always("/api/orders/42", detailJson(orderJson(42, "packing"), itemJson(5, "Saffola Gold Oil", price = 175.0)))
        signedInShell()
        push("type" to "substitute_suggested", "order_id" to "42", "item_id" to "5", "item_name" to "Sunflower Oil",
            "substitute_name" to "Saffola Gold Oil", "title" to "Substitute", "body" to "Store suggests a swap")
        // Accept on the in-app alert responds for item 5 and opens order 42.
        compose.tap("Accept")
        compose.shows("Saffola Gold Oil")
        compose.shows("Status: PACKING")
        assertEquals("""{"action":"accept"}""", backend.awaitSent("/api/orders/42/items/5/substitute/respond").single())
    }
}
