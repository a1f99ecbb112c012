/*
 * Drives the ledger screens end to end through the launched activity, with every server call
 * answered by the backend rule from the JSON built below. Each test first stubs the overview and
 * store endpoints, then opens the app through openLedger or openPassbook, which unlock the shell
 * and navigate. It then checks the composed text, the bodies the app sent, the intents it started
 * or its toasts. A stub for data the app will fetch after a tap is replaced before that tap, so
 * the refetch the tap triggers already sees the next state.
 */
package com.prileno.customer

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Ledger tab, pending entries and a store's passbook, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class KhataTest {

    /**
     * Order 0 makes the backend the outer rule, so it is up before the compose rule starts and
     * still up while that rule finishes.
     */
    @get:Rule(order = 0)
    val backend = TestBackend()

    /**
     * An empty compose rule launches no activity itself, so each test starts the activity through
     * the backend. The standard test dispatcher queues coroutines instead of running them eagerly.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val overviewPath = "/api/customer/khata/overview"

    /**
     * Builds one pending debit for the first store. The id is folded into the note, so entry 5
     * reads "Milk on credit 5" and tests can tell entries apart.
     */
    private fun pendingEntry(id: Int) =
        """{"id":$id,"retailer_id":1,"store_name":"Sharma Kirana Store","currency_symbol":"₹","amount":120.0,"txn_type":"debit","note":"Milk on credit $id"}"""

    /**
     * Builds a ledger overview in two currencies. The balance sets both the INR total and the
     * first store's net balance, and the pending ids set both counts and the entries list. For
     * example, overview(250.0, 5) gives counts of 1 and one entry with id 5, while overview(370.0)
     * gives none.
     */
    private fun overview(balance: Double, vararg pending: Int) = """{"total_market_due":$balance,"mixed_currency":true,
        "currency_code":"INR","currency_symbol":"₹","store_count":2,"pending_actions_count":${pending.size},
        "dues_by_currency":[{"currency_code":"INR","currency_symbol":"₹","total":$balance,"store_count":1},
                            {"currency_code":"AED","currency_symbol":"AED","total":35.0,"store_count":1}],
        "stores":[{"retailer_id":1,"store_name":"Sharma Kirana Store","store_phone":"5550200001","currency_symbol":"₹",
                   "net_balance":$balance,"credit_limit":2000.0,"pending_actions_count":${pending.size}},
                  {"retailer_id":3,"store_name":"Al Noor Grocery","currency_symbol":"AED","net_balance":35.0,"credit_limit":500.0}],
        "pending_entries":[${pending.joinToString(",") { pendingEntry(it) }}]}"""

    /**
     * Holds the first store's passbook: one confirmed and one rejected debit, with the phone
     * number that the call and share test expects to see in its intents.
     */
    private val passbook = """{"retailer_id":1,"store_name":"Sharma Kirana Store","store_phone":"5550200001","currency_symbol":"₹",
        "net_balance":370.0,"entries":[{"id":3,"amount":120.0,"txn_type":"debit","note":"Milk on credit","status":"confirmed"},
                                       {"id":4,"amount":60.0,"txn_type":"debit","note":"Eggs","status":"rejected"}]}"""

    @Before
    fun setUp() {
        // A session is saved before every test, so the launched app starts signed in.
        backend.start().saveUserSession("tok-7", 7, "Asha", "5550000001", "1234")
    }

    @After
    fun tearDown() = backend.stop()

    private fun openLedger() {
        backend.launch()
        compose.unlock()
        compose.shows("PARCHI")
        compose.tap("Ledger")
    }

    private fun openPassbook() {
        // Both stubs stay in place for the whole test, so every refetch of the overview or
        // passbook gets the same body.
        backend.always(overviewPath, overview(370.0))
        backend.always("/api/customer/khata/store/1", passbook)
        openLedger()
        compose.shows("Store ledgers")
        compose.tap("Sharma Kirana Store")
        compose.shows("Balance due")
    }

    @Test
    fun ledgerShowsDuesPerCurrencyAndEachStore() {
        backend.always(overviewPath, overview(250.0, 5))
        openLedger()
        compose.shows("Al Noor Grocery")
        // The 250 due appears once in the per-currency dues and once on the store row, so exactly
        // two nodes carry it.
        assertEquals(2, compose.onAllNodesWithText("₹250.00").fetchSemanticsNodes().size) // INR due, store row
        assertEquals(2, compose.onAllNodesWithText("AED 35.00").fetchSemanticsNodes().size) // AED due, store row
        compose.shows("Waiting for your OK")
        compose.shows("Milk on credit 5")
    }

    @Test
    fun acceptChangesBalanceAndRejectLeavesIt() {
        // With two entries pending, Accept at index 0 answers entry 5, and the single Reject left
        // afterwards answers entry 6.
        backend.always(overviewPath, overview(250.0, 5, 6))
        openLedger()
        compose.shows("Milk on credit 6")
        // Swapped in before the click, so the refresh after accepting returns balance 370 with
        // only entry 6 pending.
        backend.always(overviewPath, overview(370.0, 6))
        backend.reply("/api/customer/khata/entry/5/respond", """{"message":"Entry accepted","net_balance":370.0}""")
        compose.onAllNodesWithText("Accept")[0].performClick()
        compose.shows("₹370.00")
        backend.always(overviewPath, overview(370.0))
        backend.reply("/api/customer/khata/entry/6/respond", """{"message":"Entry rejected","net_balance":370.0}""")
        compose.tap("Reject")
        // The pending section must disappear once entry 6 is rejected. The balance stays at 370
        // because the standing stub keeps it there.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Waiting for your OK").fetchSemanticsNodes().isEmpty() }
        compose.shows("₹370.00")
        // Each respond path got exactly one request, and its body names only the action.
        assertEquals("""{"action":"accept"}""", backend.sent("/api/customer/khata/entry/5/respond").single())
        assertEquals("""{"action":"reject"}""", backend.sent("/api/customer/khata/entry/6/respond").single())
    }

    @Test
    fun storeRowOpensPassbookWithEntriesAndStatus() {
        openPassbook()
        compose.shows("₹370.00")
        compose.shows("Eggs")
        compose.shows("✕ Rejected")
    }

    @Test
    fun leavingAPassbookThatIsLoadingShowsNoFailure() {
        backend.always(overviewPath, overview(370.0))
        // The passbook reply is held for two seconds, so Back is pressed while it is still
        // loading.
        backend.reply("/api/customer/khata/store/1", passbook, delayMs = 2_000)
        openLedger()
        compose.tap("Sharma Kirana Store")
        compose.shows("Khata passbook")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.shows("PARCHI")
        // Leaving during the load must not surface the load-failure toast.
        assertNotEquals("Passbook load failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun passbookCallsAndSharesTheStore() {
        openPassbook()
        val app = shadowOf(ApplicationProvider.getApplicationContext<DigiParchiCustomerApp>())
        compose.onNodeWithContentDescription("Call Store").performClick()
        // The call button starts a dial intent, not a call, and uses the store phone from the
        // passbook.
        val dial = app.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5550200001", dial.dataString)
        compose.onNodeWithContentDescription("Share Passbook").performClick()
        @Suppress("DEPRECATION")
        val shared = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Balance Due: ₹370.00"))
    }

    @Test
    fun serverErrorShowsErrorItemAndRetryRecovers() {
        // Two one-off replies are queued ahead of the standing one. The test expects the ledger to
        // open on the 503 message and to reach the standing success body after Retry.
        backend.reply(overviewPath, overview(250.0))
        backend.reply(overviewPath, """{"message":"Service unavailable"}""", code = 503)
        backend.always(overviewPath, overview(250.0))
        openLedger()
        compose.shows("Service unavailable")
        compose.tap("Retry")
        compose.shows("Sharma Kirana Store")
    }
}
