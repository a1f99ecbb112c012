/*
 * Drives the orders list and the tracking screen through the launched activity, with responses
 * built from the order, item and detail JSON helpers and served by the backend rule. openOrders
 * stubs the list and opens the Orders tab, and openTracking also stubs the detail of order 105 and
 * taps its row. Tests that change an order queue a one-off reply for the action endpoint and swap
 * the standing detail or list stub to the post-action state before tapping. They then check the
 * totals shown and the exact request bodies the app sent.
 */
package com.prileno.customer

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The Orders tab and the tracking screen, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OrdersTest {

    /**
     * Order 0 makes the backend the outer rule, so it outlives the compose rule at both ends.
     */
    @get:Rule(order = 0)
    val backend = TestBackend()

    /**
     * An empty rule launches no activity, and the standard dispatcher queues coroutines rather
     * than running them at once.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Pending order 105 is the one most tests open. Its detail holds Curd at 1 × 90 and Paneer at
     * 2 × 85.
     */
    private val pending = orderJson(105, "pending")
    private val pendingDetail = detailJson(pending, itemJson(11, "Curd", 1.0, 90.0), itemJson(12, "Paneer", 2.0, 85.0))

    @Before
    fun setUp() {
        backend.start().saveUserSession("tok-7", 7, "Asha", "5550000001", "1234")
    }

    @After
    fun tearDown() = backend.stop()

    private fun openOrders(vararg orders: String) {
        // A standing list stub, so every refresh sees the same orders until a test replaces it.
        backend.always("/api/orders", ordersJson(*orders))
        backend.launch()
        compose.unlock()
        compose.tap("Orders")
    }

    private fun openTracking(detail: String) {
        backend.always("/api/orders/105", detail)
        openOrders(pending)
        // A row's title joins the store name and the order id.
        compose.shows("Gupta Dairy • #105")
        compose.tap("Gupta Dairy • #105")
        // "Items (" matches the start of the items header, whose count follows it.
        compose.shows("Items (")
    }

    @Test
    fun tabListsActiveAndPastOrdersAndShowMoreRevealsOlderOnes() {
        // Builds six delivered orders, ids 91 to 96, reversed so 96 comes first and 91 last. The
        // label "Show more (1)" therefore leaves order 91 as the single hidden row.
        val past = (1..6).map { orderJson(90 + it, "delivered", store = "Store $it") }.reversed()
        openOrders(pending, *past.toTypedArray())
        compose.shows("Gupta Dairy • #105")
        compose.shows("PENDING")
        compose.shows("Today, 08:10 AM")
        compose.shows("📦 2 items (Curd, Amul Butter)")
        // The list is scrolled first because the button lies below the visible window.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Show more (1)"))
        // Before the list is expanded, the oldest order is not in the tree at all.
        assertTrue(compose.onAllNodesWithText("Store 1 • #91").fetchSemanticsNodes().isEmpty())
        compose.tap("Show more (1)")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Store 1 • #91"))
        compose.shows("Store 1 • #91")
    }

    @Test
    fun aUtcTimeShowsInTheDevicesZone() {
        val zone = TimeZone.getDefault()
        // Forced to a zone offset from UTC, so a UTC time shown without conversion would fail the
        // check.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            // Truncated to seconds, so the ISO string in the JSON parses back to the same instant
            // that the expectation formats.
            val utc = Instant.now().truncatedTo(ChronoUnit.SECONDS)
            openOrders(orderJson(106, "packing", extra = ""","created_at":"$utc""""))
            // The expected text is formatted in the default zone, which is the one just set.
            compose.shows(SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date.from(utc)))
        } finally {
            // Restored so that later tests in the same JVM keep the original zone.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun newCustomerSeesEmptyCardWhichStartsAParchi() {
        openOrders()
        compose.shows("No Orders Yet")
        compose.tap("Start a Parchi")
        compose.shows("🛒 Grocery List")
    }

    @Test
    fun errorCardShowsAndRefreshRecovers() {
        openOrders()
        compose.shows("No Orders Yet") // the first load is done, so only the refresh below meets the failure
        // From here on, every list request gets a 500 until the stub is replaced.
        backend.always("/api/orders", """{"message":"down"}""", code = 500)
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.shows("Could not load orders (HTTP 500)")
        backend.always("/api/orders", ordersJson(pending))
        // The test waits for Retry to become enabled, because a tap while it is disabled would do
        // nothing.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Retry") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("Retry")
        compose.shows("Gupta Dairy • #105")
        backend.always("/api/orders", ordersJson(pending, orderJson(106, "packing")))
        compose.onNodeWithContentDescription("Refresh").performClick()
        // The refreshed list holds two orders, giving "2 TOTAL".
        compose.shows("2 TOTAL")
    }

    @Test
    fun rowOpensTrackingWithStatusItemsAndTotals() {
        openTracking(pendingDetail)
        compose.shows("Status: PENDING")
        compose.shows("Total: ₹90.00 • 2 items")
        compose.shows("Paneer")
        // Paneer's line multiplies quantity by price: 2 × 85 = 170.
        compose.shows("2 kg • ₹170.00")
    }

    @Test
    fun addMoreItemsToAPendingOrder() {
        // Queued before opening, so the append request, the first one to this path, gets it.
        backend.reply("/api/orders/105/append-items", """{"message":"Items added","newTotal":690.0}""")
        openTracking(pendingDetail)
        compose.tap("+ Add more")
        compose.onNode(hasSetTextAction() and hasText("Item name")).performTextInput("Ghee")
        compose.tap("Add")
        compose.shows("Items added")
        // The body carries the defaults that the add form sends when only a name is typed:
        // quantity 1, unit pcs, both flags 0 and no price.
        assertEquals("""{"items":[{"item_name":"Ghee","quantity_requested":1.0,"unit":"pcs","is_strict_brand":0,"is_offer_item":0,"unit_price":0.0}]}""",
            backend.awaitSent("/api/orders/105/append-items").single())
    }

    @Test
    fun changeQuantityAndRemoveItemTheTotalsFollow() {
        backend.reply("/api/orders/105/items/12", """{"message":"Item updated"}""")
        backend.reply("/api/orders/105/items/11", """{"message":"Item removed"}""")
        openTracking(pendingDetail)
        // After the change the server reports Paneer at 3 × 85 = 255, which with Curd's 90 gives a
        // total of 345.
        backend.always("/api/orders/105", detailJson(orderJson(105, "pending", total = 345.0), itemJson(11, "Curd"), itemJson(12, "Paneer", 3.0, 85.0)))
        compose.onNodeWithContentDescription("More Paneer").performClick()
        compose.shows("Total: ₹345.00")
        // The PATCH carries only the new quantity.
        assertEquals("""{"quantity_requested":3.0}""", backend.awaitSent("/api/orders/105/items/12", "PATCH").single())
        // With Curd removed, only Paneer's 255 remains.
        backend.always("/api/orders/105", detailJson(orderJson(105, "pending", total = 255.0), itemJson(12, "Paneer", 3.0, 85.0)))
        compose.onNodeWithContentDescription("Remove Curd").performClick()
        // Removing an item asks for confirmation first.
        compose.tap("Remove")
        compose.shows("Total: ₹255.00")
        // Exactly one DELETE reached the item's path.
        assertEquals(1, backend.awaitSent("/api/orders/105/items/11", "DELETE").size)
    }

    @Test
    fun theSubstituteIsAcceptedOnOneOrderAndRejectedOnAnother() {
        // Appended to an item's JSON, this marks the item unavailable with a pending substitute
        // priced at 255.
        val swap = ""","is_available":0,"substitute_name":"Mother Dairy Butter","substitute_price":255.0,"substitute_status":"pending""""
        backend.reply("/api/orders/105/items/13/substitute/respond", """{"message":"Substitute accepted"}""")
        openTracking(detailJson(pending, itemJson(13, "Amul Butter", extra = swap)))
        // Replaced before accepting, so the refetch shows the substitute in place of the original
        // item.
        backend.always("/api/orders/105", detailJson(pending, itemJson(13, "Mother Dairy Butter", price = 255.0)))
        compose.tap("Accept Swap")
        compose.shows("Substitute accepted")
        assertEquals("""{"action":"accept"}""", backend.awaitSent("/api/orders/105/items/13/substitute/respond").single())
        // The second order, in packing, gets the same pending substitute on a different item.
        backend.always("/api/orders/106", detailJson(orderJson(106, "packing"), itemJson(14, "Sunflower Oil", extra = swap)))
        backend.reply("/api/orders/106/items/14/substitute/respond", """{"message":"Substitute rejected"}""")
        backend.always("/api/orders", ordersJson(orderJson(106, "packing", store = "Sharma Kirana Store", retailerId = 1)))
        // The app is launched again, unlocked and taken back to the Orders tab to reach the second
        // order.
        backend.launch()
        compose.unlock()
        compose.tap("Orders")
        compose.shows("Sharma Kirana Store • #106")
        compose.tap("Sharma Kirana Store • #106")
        compose.tap("Reject & Refund")
        compose.shows("Substitute rejected")
        assertEquals("""{"action":"reject"}""", backend.awaitSent("/api/orders/106/items/14/substitute/respond").single())
    }

    @Test
    fun confirmPaymentAtHandover() {
        backend.reply("/api/orders/105/confirm-payment", """{"message":"Payment confirmed"}""")
        openTracking(detailJson(orderJson(105, "out_for_delivery"), itemJson(11, "Curd")))
        // An order out for delivery shows the handover PIN prompt.
        compose.shows("Share this PIN with the rider")
        compose.tap("I Have Paid")
        compose.shows("Payment confirmed")
        assertEquals(1, backend.awaitSent("/api/orders/105/confirm-payment").size)
    }

    @Test
    fun cancelPendingOrderThenTabListsItAsPast() {
        backend.reply("/api/orders/105/cancel", """{"message":"Order cancelled"}""")
        openTracking(pendingDetail)
        // Both the detail and the list switch to cancelled before the confirmation, so the
        // tracking screen and the tab both refetch the new state.
        backend.always("/api/orders/105", detailJson(orderJson(105, "cancelled"), itemJson(11, "Curd")))
        backend.always("/api/orders", ordersJson(orderJson(105, "cancelled")))
        compose.tap("Cancel Order")
        compose.tap("Yes, cancel")
        compose.shows("Order cancelled")
        assertEquals(1, backend.awaitSent("/api/orders/105/cancel", "POST").size)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.tap("Orders")
        // The cancelled order now appears under Past.
        compose.shows("Past")
        compose.shows("CANCELLED")
    }
}
