/*
 * Drives the signed-in Home tab: store list, deals, location filtering, categories, favourites and
 * error recovery. setUp saves a session and sets standing replies for stores and offers, so each
 * test starts by launching and unlocking the PIN. Tests read the screen by text, the stores
 * request's query string and the activities the app starts. Location is simulated with
 * Robolectric's LocationManager shadow.
 */
package com.prileno.customer

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.mlkit.common.internal.MlKitInitProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Home tab, through MainActivity, signed in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeTest {

    @get:Rule(order = 0)
    val backend = TestBackend()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Robolectric's application, read for started activities and used for permissions and
     * location.
     */
    private val app = ApplicationProvider.getApplicationContext<DigiParchiCustomerApp>()
    /**
     * Two stores with distances 2.4 km and 1.1 km, so nearest-first order puts Gupta Dairy above
     * Sharma.
     */
    private val stores = """{"stores":[{"id":1,"name":"Sharma Kirana Store","phone":"5550200001","category":"Grocery","is_online":1,"distance_km":2.4},
        {"id":2,"name":"Gupta Dairy","phone":"5550200002","category":"Dairy","is_online":1,"distance_km":1.1}]}"""
    /**
     * One active offer, for the Sharma store, shown as a deal on its card.
     */
    private val offers = """{"offers":[{"id":1,"store_id":1,"title":"Rice week","discount_tag":"10% OFF","item_name":"Basmati Rice 5 kg","offer_price":540.0,
        "is_active":1,"store_name":"Sharma Kirana Store","store_category":"Grocery"}]}"""

    @Before
    fun setUp() {
        // A saved session, so launch opens the PIN lock, which openHome passes.
        backend.start().saveUserSession("tok-7", 7, "Asha", "5550000001", "1234")
        backend.always("/api/stores", stores)
        backend.always("/api/offers", offers)
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Each call launches the app again, so a second call acts as a restart.
     */
    private fun openHome() {
        backend.launch()
        compose.unlock()
    }

    /** Taps the first node showing [text]: a chip comes before the store badges and headers that repeat its name. */
    private fun tapFirst(text: String) {
        // Waits for the text first, since indexing before it appears would fail.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text)[0].performClick()
    }

    /**
     * Drains every started activity: the sequence stops at the first null, so a second call sees
     * only newer ones.
     */
    private fun startedIntents() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun homeListsTheStoresWithTheirDeals() {
        openHome()
        compose.shows("Gupta Dairy")
        compose.shows("⚡ Deal: Basmati Rice 5 kg @ ₹540.00")
        compose.shows("Rice week")
        // The header counts the stores shown.
        compose.shows("Local Stores · 2")
    }

    @Test
    fun withALocationOnlyStoresWithin10KmComeNearestFirst() {
        // Coarse permission, an enabled network provider and one simulated fix at 18.52, 73.856
        // give the app a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 18.52; longitude = 73.856; time = System.currentTimeMillis()
        })
        // No offers, so deal lines do not add to the text searched below.
        backend.always("/api/offers", """{"offers":[]}""")
        openHome()
        compose.shows("Stores within 10 km")
        compose.shows("Gupta Dairy")
        // Every stores request carries the location and a 10 km radius.
        assertTrue(backend.queries("/api/stores").all { it == "lat=18.52&lng=73.856&radius=10.0" })
        val gupta = compose.onNodeWithText("Gupta Dairy", substring = true).fetchSemanticsNode().positionInRoot.y
        val sharma = compose.onNodeWithText("Sharma Kirana Store", substring = true).fetchSemanticsNode().positionInRoot.y
        // Gupta Dairy (1.1 km) sits above Sharma Kirana Store (2.4 km).
        assertTrue(gupta < sharma)
    }

    @Test
    fun aCategoryNarrowsTheListAndAnEmptyOneOffersInviteAndScan() {
        openHome()
        compose.shows("Sharma Kirana Store")
        // Dairy leaves one store; Sharma, a Grocery store, disappears.
        tapFirst("Dairy")
        compose.shows("Dairy · 1")
        assertTrue(compose.onAllNodesWithText("Sharma Kirana Store", substring = true).fetchSemanticsNodes().isEmpty())
        // No store is in Pharmacy, which brings up the empty state with invite and scan.
        tapFirst("Pharmacy")
        // Throws away activities started so far, so the next call sees only the invite.
        startedIntents()
        compose.tap("Invite Your Local Store")
        // single() fails unless exactly one view activity was started.
        val invite = startedIntents().single { it.action == Intent.ACTION_VIEW }
        assertTrue(invite.dataString!!.startsWith("https://api.whatsapp.com/send?text="))
        // Android starts the manifest's providers, ML Kit's init among them; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "${app.packageName}.mlkitinitprovider")
        compose.tap("Scan Shop QR")
        // The scanner answers from its own thread, through the main looper.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "QR Scan unavailable" }
    }

    @Test
    fun theHeartMarksAFavoriteKeptAcrossARestart() {
        openHome()
        compose.shows("Gupta Dairy")
        // The first heart belongs to Gupta Dairy, as the favourites list checked below shows.
        compose.onAllNodesWithContentDescription("Toggle Favorite")[0].performClick()
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast())
        // A second launch tests that the favourite is kept across a restart.
        openHome()
        tapFirst("Favorites")
        compose.shows("Favorites · 1")
        compose.shows("Gupta Dairy")
        assertTrue(compose.onAllNodesWithText("Sharma Kirana Store", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aDealOpensTheParchiMakerWithTheOfferItem() {
        openHome()
        // Tapping the deal opens the parchi maker with the offer's item and its store already
        // chosen.
        compose.tap("Rice week")
        compose.shows("🛒 Grocery List")
        compose.shows("Send Grocery List (1)")
        compose.shows("Basmati Rice 5 kg")
        compose.shows("Sharma Kirana Store")
    }

    @Test
    fun startOnAStoreOpensTheParchiMakerForIt() {
        openHome()
        compose.shows("Gupta Dairy")
        // The first Start button belongs to Gupta Dairy, whose name the maker shows next.
        compose.onAllNodesWithText("Start")[0].performClick()
        compose.shows("🛒 Grocery List")
        compose.shows("Gupta Dairy")
    }

    @Test
    fun withTheServerDownTheErrorShowsAndRetryLoads() {
        // Stores fail until the always() reply below replaces the failure.
        backend.down("/api/stores")
        openHome()
        compose.shows("Could not load stores")
        backend.always("/api/stores", stores)
        // Retry is tapped only once enabled, since the button can be shown disabled while the
        // failed load settles.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Retry") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("Retry")
        compose.shows("Gupta Dairy")
    }
}
