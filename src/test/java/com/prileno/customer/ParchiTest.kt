/*
 * Drives the parchi maker, reached from the PARCHI button through the store picker, with the
 * stores, the order list and the details of two past orders stubbed in setUp. The past orders feed
 * the list's shortcuts: the newest backs the repeat-last button, and their items appear as usual
 * items. Tests then edit the list and send or share it. They check the next screen, the JSON
 * posted for the order or the intents started for each share channel.
 */
package com.prileno.customer

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The parchi maker, reached by the shell's PARCHI button and its store picker. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ParchiTest {

    @get:Rule(order = 0)
    val backend = TestBackend()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * The application context, used to read the activities the app starts.
     */
    private val app = ApplicationProvider.getApplicationContext<DigiParchiCustomerApp>()
    private lateinit var session: SessionManager
    /**
     * Two delivered orders from the first store. The list stub returns them newest first.
     */
    private val older = orderJson(101, "delivered", store = "Sharma Kirana Store", retailerId = 1)
    private val newest = orderJson(104, "delivered", store = "Sharma Kirana Store", retailerId = 1)

    @Before
    fun setUp() {
        session = backend.start().apply { saveUserSession("tok-7", 7, "Asha", "5550000001", "1234") }
        // One store, whose id 1 matches the retailer id of both orders.
        backend.always("/api/stores", """{"stores":[{"id":1,"name":"Sharma Kirana Store","phone":"5550200001","category":"Grocery","country_code":"IN"}]}""")
        backend.always("/api/orders", ordersJson(newest, older))
        // The newest order's two items are what "Repeat last parchi (2 items)" adds.
        backend.always("/api/orders/104", detailJson(newest, itemJson(1, "Amul Milk", 2.0, 28.0), itemJson(2, "Brown Bread", 1.0, 45.0)))
        // The older order supplies the dal offered as a usual item. Milk appears in both orders.
        backend.always("/api/orders/101", detailJson(older, itemJson(3, "Toor Dal", 1.0, 160.0), itemJson(4, "Amul Milk", 1.0, 28.0)))
    }

    @After
    fun tearDown() {
        // Waits for pending UI work to settle before the backend stops, so no request is still
        // running against a stopped server.
        compose.waitForIdle()
        backend.stop()
    }

    private fun openParchi() {
        backend.launch()
        compose.unlock()
        compose.tap("PARCHI")
        // The picker sheet's row, over the home tab's card of the same store.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Sharma Kirana Store").fetchSemanticsNodes().size > 1 }
        compose.onAllNodesWithText("Sharma Kirana Store").onLast().performClick()
        compose.shows("Your usual items")
    }

    @Test
    fun repeatLastParchiAndUsualItemsFillTheListFromPastOrders() {
        openParchi()
        // Adds Milk and Bread from order 104. With the dal added next, the count reaches 3.
        compose.tap("↺ Repeat last parchi (2 items)")
        compose.shows("Brown Bread")
        compose.tap("+ Toor Dal")
        compose.tap("Send Grocery List (3)")
        compose.shows("Order For: Sharma Kirana Store")
    }

    @Test
    fun voiceInputAddsThePhraseAndTheListSurvivesARestart() {
        openParchi()
        compose.tap("Say your items")
        backend.sayPhrase("Paneer")
        compose.shows("Send Grocery List (1)")
        // The maker is opened again and must still hold the one spoken item.
        openParchi()
        compose.shows("Send Grocery List (1)")
        assertTrue(compose.onAllNodesWithText("Paneer").fetchSemanticsNodes().isNotEmpty())
    }

    /** A tall window, so that every row of the list is composed. */
    @Test
    @Config(qualifiers = "w411dp-h1600dp-xxhdpi")
    fun itemsAreChangedAndDeletedAndAnEmptyNameIsNotSent() {
        // A POST to the orders path answers 201 with a pickup order, while the GET stub from setUp
        // still serves the list.
        backend.reply("/api/orders", """{"message":"Order placed","order":{"id":107,"fulfillment_type":"pickup","status":"pending","delivery_code":"1","is_off_hours":0,"total_amount":0.0}}""", code = 201, method = "POST")
        openParchi()
        compose.tap("+ Toor Dal")
        compose.tap("Add Item")
        // The new row gets its name here. The dal row is deleted further down, which leaves this
        // row as the only item sent.
        compose.onAllNodes(hasSetTextAction() and hasText("Item name (e.g. Milk, Rice)"))[0].performTextInput("Atta")
        compose.onAllNodesWithText("+")[1].performClick()
        compose.onAllNodesWithText("kg")[1].performClick()
        compose.tap("L")
        val brand = compose.onAllNodes(hasSetTextAction() and hasText("Preferred Brand (Optional)"))[1]
        brand.performTextInput("Aashirvaad")
        brand.onChildren().filterToOne(hasClickAction()).performClick()
        // The strict-brand switch, which is sent as is_strict_brand 1.
        compose.onNode(isToggleable()).performClick()
        // Removes the dal row.
        compose.onAllNodesWithContentDescription("Delete item")[0].performClick()
        // Adds a second blank row, which is expected to be left out of the order, since the send
        // button still counts 1.
        compose.tap("Add Item")
        compose.tap("Send Grocery List (1)")
        compose.tap("Self-Pickup")
        compose.tap("Place Order")
        compose.waitUntil(5_000) { backend.sent("/api/orders", "POST").isNotEmpty() }
        // Only the items part is compared, from the array to the end of the body.
        val items = backend.sent("/api/orders", "POST").single().substringAfter("\"items\":")
        // Expects quantity 1.25 in litres with the brand and the strict flag set, and nothing from
        // the deleted or blank rows.
        assertEquals("""[{"item_name":"Atta","quantity_requested":1.25,"unit":"L","brand":"Aashirvaad","is_strict_brand":1,"is_offer_item":0,"unit_price":0.0}]}""", items)
    }

    @Test
    fun shareChannelsStartTheirIntentsWithTheListText() {
        backend.launch()
        compose.unlock()
        compose.tap("Orders")
        backend.always("/api/orders", ordersJson())
        compose.tap("Start a Parchi")
        compose.tap("Say your items")
        backend.sayPhrase("Paneer")
        compose.tap("Select a Store")
        compose.tap("Share Slip")
        val shadowApp = shadowOf(app)
        // Each chip starts one activity, and its target and text are read according to the
        // channel. The two messenger links give their host and text query, SMS gives its URI and
        // sms_body, and the chooser gives the wrapped intent's text.
        val texts = listOf("WhatsApp", "Telegram", "SMS", "More").map { chip ->
            compose.tap(chip)
            val started = shadowApp.nextStartedActivity
            when (chip) {
                "WhatsApp", "Telegram" -> "${started.data!!.host} ${started.data!!.getQueryParameter("text")}"
                "SMS" -> "${started.dataString} ${started.getStringExtra("sms_body")}"
                else -> "${started.action} ${started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)}"
            }
        }
        // The prefixes are zipped in the same order as the chips. Each text must carry the items
        // header and the one spoken item with quantity 1.
        listOf("api.whatsapp.com", "t.me", "smsto:", Intent.ACTION_CHOOSER).zip(texts).forEach { (target, text) ->
            assertTrue(text, text.startsWith(target) && text.contains("Items:\n- 1 ") && text.contains(" Paneer\n"))
        }
    }
}
