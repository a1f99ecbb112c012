/*
 * Walks to checkout the way a user does and checks what Place Order sends and how the screen
 * reacts to each server answer. openCheckout sets standing replies for stores and orders, clears
 * any saved parchi draft, launches, unlocks, adds one spoken item and picks a store. Each test
 * then queues its own replies for the order POST or the credit check, which are used in queue
 * order, and reads the sent JSON back from the backend. A session is saved in setUp, so every
 * launch passes the PIN lock first.
 */
package com.prileno.customer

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
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Checkout, reached as the app reaches it: the PARCHI button, a store, a usual item, Send. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CheckoutTest {

    /**
     * Order 0 wraps the compose rule, so the backend outlives the screens.
     */
    @get:Rule(order = 0)
    val backend = TestBackend()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Robolectric's application, read for activities the app starts, such as the WhatsApp invite.
     */
    private val app = ApplicationProvider.getApplicationContext<DigiParchiCustomerApp>()
    /**
     * One IN store and one AE store, so country-dependent options such as UPI can be compared.
     */
    private val stores = """{"stores":[{"id":1,"name":"Sharma Kirana Store","phone":"5550200001","category":"Grocery","country_code":"IN"},
        {"id":3,"name":"Al Noor Grocery","phone":"501234567","category":"Grocery","country_code":"AE"}]}"""
    /**
     * Builds the POST reply for order 107; extra is spliced in before the order's closing brace,
     * e.g. ,"is_unregistered":true,... adds fields to the order.
     */
    private fun created(extra: String = "") =
        """{"message":"Order placed","order":{"id":107,"fulfillment_type":"delivery","status":"pending","delivery_code":"1234","is_off_hours":0,"total_amount":56.0$extra}}"""

    private lateinit var session: com.prileno.customer.utils.SessionManager

    @Before
    fun setUp() {
        // A saved session makes the app open on the PIN lock; compose.unlock() passes it.
        session = backend.start().apply { saveUserSession("tok-7", 7, "Asha", "5550000001", "1234") }
    }

    @After
    fun tearDown() {
        // Lets pending UI work finish before the backend stops, so no late request reaches a
        // stopped server.
        compose.waitForIdle()
        backend.stop()
    }

    /** An empty Orders tab's "Start a Parchi", one spoken item, then the parchi maker's own store picker. */
    private fun openCheckout(store: String = "Sharma Kirana Store", retailerId: Int = 1) {
        // always() answers every request on the path, unlike reply(), which is used once.
        backend.always("/api/stores", stores)
        backend.always("/api/orders", ordersJson())
        // The detail for order 107 is what the tracking screen loads after the order is placed.
        backend.always("/api/orders/107", detailJson(orderJson(107, "pending", store = store, retailerId = retailerId), itemJson(1, "Amul Milk", 2.0, 28.0)))
        // Clears a draft left by an earlier test or an earlier openCheckout in the same test, so
        // the list starts empty.
        session.clearParchiDraft()
        backend.launch()
        compose.unlock()
        compose.tap("Orders")
        compose.tap("Start a Parchi")
        compose.tap("Say your items")
        // Answers the speech prompt with this phrase, which becomes the one item in the list.
        backend.sayPhrase("Amul Milk")
        compose.tap("Select a Store")
        compose.tap(store)
        // The heading names the chosen store, which confirms the pick before any test acts.
        compose.shows("Order For: $store")
    }

    /** Waits for [text] in the tree (the payment note can sit below the fold when the error line grows). */
    private fun present(text: String, count: Int = 1) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == count }

    private fun landmark(text: String) = compose.onNode(hasSetTextAction() and hasText("Landmark")).performTextInput(text)

    /**
     * The reply for the POST is queued only after checking that nothing was posted, so a stray
     * POST would fail the check.
     */
    @Test
    fun deliveryNeedsLandmarkPickupDoesNot() {
        openCheckout()
        compose.tap("Place Order")
        compose.shows("Please enter a mandatory delivery landmark")
        assertTrue(backend.sent("/api/orders", "POST").isEmpty())
        backend.reply("/api/orders", created(), code = 201, method = "POST")
        compose.tap("Self-Pickup")
        compose.tap("Place Order")
        compose.shows("Order #107")
        // awaitSent waits for the request, since the POST may still be on its way when the screen
        // changes.
        assertTrue(backend.awaitSent("/api/orders", "POST").single().contains("\"fulfillment_type\":\"pickup\""))
    }

    @Test
    fun placingTheOrderPostsItAndOpensTracking() {
        backend.reply("/api/orders", created(), code = 201, method = "POST")
        openCheckout()
        landmark("Old Temple")
        compose.tap("Place Order")
        compose.shows("Status: PENDING")
        val sent = backend.awaitSent("/api/orders", "POST").single()
        // Checks the order of the fields as well as their values: retailer, category, fulfillment
        // type, landmark.
        assertTrue(sent, sent.contains("\"retailer_id\":1,\"category\":\"Grocery\",\"fulfillment_type\":\"delivery\",\"delivery_landmark\":\"Old Temple\""))
        // A spoken item is sent with quantity 1.0.
        assertTrue(sent, sent.contains("\"items\":[{\"item_name\":\"Amul Milk\",\"quantity_requested\":1.0"))
    }

    @Test
    fun khataShowsCreditLeftAndLocksAtLimitOrFailedCheck() {
        // Three credit checks queued in order: the first tap of Store credit gets the 500, the
        // second the 250 balance and the third the locked limit.
        backend.reply("/api/khata/check-limit/7", """{"message":"down"}""", code = 500)
        backend.reply("/api/khata/check-limit/7", """{"net_balance":250.0,"max_credit_limit":2000.0,"is_locked":false}""")
        backend.reply("/api/khata/check-limit/7", """{"net_balance":2000.0,"max_credit_limit":2000.0,"is_locked":true}""")
        openCheckout()
        compose.tap("Store credit (monthly ledger)")
        present("Could not check credit limit")
        // Switching to cash and back to credit makes the app check the limit again, taking the
        // next queued reply.
        compose.tap("Cash on Delivery")
        compose.tap("Store credit (monthly ledger)")
        compose.shows("Credit balance: ₹250.00 / Limit ₹2000.00")
        compose.tap("Cash on Delivery")
        compose.tap("Store credit (monthly ledger)")
        present("Credit limit reached: ₹2000.00 / Limit ₹2000.00")
        landmark("Old Temple")
        compose.tap("Place Order")
        // Two matches: the status line from the last check and the error shown when Place Order is
        // refused.
        present("Credit limit reached", count = 2)
        assertTrue(backend.sent("/api/orders", "POST").isEmpty())
    }

    /**
     * The Indian store offers UPI; the UAE store offers cash but no UPI.
     */
    @Test
    fun upiShowsOnlyWhereTheStoreSupportsIt() {
        openCheckout()
        compose.shows("UPI on delivery")
        // A second openCheckout relaunches with the other store picked.
        openCheckout("Al Noor Grocery", 3)
        compose.shows("Cash on Delivery")
        assertTrue(compose.onAllNodesWithText("UPI on delivery").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun sameListWhilePendingOpensTheExistingOrder() {
        // A 409 carrying order_id opens that existing order instead of showing an error.
        backend.reply("/api/orders", """{"message":"This order was already placed.","order_id":107}""", code = 409, method = "POST")
        openCheckout()
        landmark("Old Temple")
        compose.tap("Place Order")
        compose.shows("Order #107")
    }

    @Test
    fun orderToUnclaimedStoreOpensWhatsAppInviteWithClaimLink() {
        // The reply marks the store as unregistered and carries its phone and claim link.
        backend.reply("/api/orders", created(""","is_unregistered":true,"retailer_phone":"5550200004","claim_url":"https://web.example/vendor-claim?phone=5550200004""""), code = 201, method = "POST")
        openCheckout()
        landmark("Old Temple")
        compose.tap("Place Order")
        compose.shows("Order #107")
        // Takes the next activity the app started, which here is the invite.
        val invite = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, invite.action)
        val uri = invite.data!!
        assertEquals("https://api.whatsapp.com/send", uri.toString().substringBefore('?'))
        // The store's number is sent with 91 prefixed: 5550200004 becomes 915550200004.
        assertEquals("915550200004", uri.getQueryParameter("phone"))
        assertTrue(uri.getQueryParameter("text")!!.contains("https://web.example/vendor-claim?phone=5550200004"))
    }

    @Test
    fun serverRefusalShowsItsMessage() {
        // The 403 reply's message is shown as given; the 502 HTML body has none to read.
        backend.reply("/api/orders", """{"message":"Store credit is not available for this order."}""", code = 403, method = "POST")
        backend.reply("/api/orders", """<html>bad gateway</html>""", code = 502, method = "POST")
        openCheckout()
        landmark("Old Temple")
        compose.tap("Place Order")
        compose.shows("Store credit is not available for this order.")
        compose.tap("Place Order")
        // Without a readable message the app shows a fixed text with the HTTP code.
        compose.shows("Order creation failed. Please try again. (HTTP 502)")
    }
}
