/*
 * Calls the app's API client, SessionManager, PlatformConfig and CheckoutDraftStore directly, with
 * no screens involved. setUp waits out the app's start-up config refresh, then points the
 * session's custom base URL at a MockWebServer, so every request the tests make reaches it.
 * Replies are queued per test and used in order, one per request. tearDown shuts the server down
 * and clears the network error that AppConfig keeps between tests.
 */
package com.prileno.customer

import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.ChangePinRequest
import com.prileno.customer.data.model.OrderItemRequest
import com.prileno.customer.data.model.RecoverInitRequest
import com.prileno.customer.data.model.RecoverInitVerifyRequest
import com.prileno.customer.data.model.UpdateProfileRequest
import com.prileno.customer.utils.AppConfig
import com.prileno.customer.utils.CheckoutDraftStore
import com.prileno.customer.utils.PlatformConfig
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the app's screens rest on: the network interceptor, platform config, PIN lockout, drafts. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /**
     * A fresh server for each test instance; its port changes, so the base URL is set again in
     * setUp.
     */
    private val server = MockWebServer()
    private lateinit var session: SessionManager

    @Before
    fun setUp() {
        // The app's start-up config refresh goes to the build's default host, which does not
        // resolve here: let it fail first, so that it takes no reply meant for a test.
        TestBackend.awaitStartupRefresh()
        server.start()
        // The same SessionManager the network layer reads the token and base URL from.
        session = DigiParchiCustomerApp.instance.sessionManager
        // Every API call in the tests goes to this server.
        session.setCustomBaseUrl(server.url("/").toString())
    }

    @After
    fun tearDown() {
        server.shutdown()
        // AppConfig holds the network error between calls; clearing it keeps one test's failure
        // out of the next.
        AppConfig.clearNetworkError()
    }

    /**
     * Saves token tok-1, so an Authorization header can be checked against it.
     */
    private fun signIn() = session.saveUserSession(token = "tok-1", id = 7, name = "Asha", phone = "5550000001", pin = "1234")

    @Test
    fun interceptorSendsToConfiguredHostWithBearer() = runBlocking {
        signIn()
        server.enqueue(MockResponse().setBody("""{"message":"ok"}"""))
        NetworkModule.apiService.updateProfile(UpdateProfileRequest(name = "Asha"))
        val request = server.takeRequest()
        assertEquals("/api/auth/profile", request.path)
        // The saved token is sent as a bearer token.
        assertEquals("Bearer tok-1", request.getHeader("Authorization"))
    }

    @Test
    fun unauthorizedSignsOutExceptOnPinEndpoints() = runBlocking {
        signIn()
        // Three 401s, one for each PIN call below, all of which must leave the session alone.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(401).setBody("{}")) }
        val api = NetworkModule.apiService
        api.changePin(ChangePinRequest("0000", "1111"))
        api.recoverInit(RecoverInitRequest("5550000001"))
        api.recoverInitVerify(RecoverInitVerifyRequest("5550000001", "a", "b", "c", "1111", "1111"))
        assertTrue(session.isLoggedIn())
        // One more 401, for an ordinary endpoint, which must sign out.
        server.enqueue(MockResponse().setResponseCode(401).setBody("{}"))
        api.getOrders()
        assertFalse(session.isLoggedIn())
        assertFalse(session.isLoggedInFlow.value)
        // Signing out keeps the saved PIN.
        assertEquals("1234", session.getSavedPin())
    }

    @Test
    fun platformConfigAppliesAndPersistsServerValues() = runBlocking {
        // The country code arrives in lower case and is stored upper case; the support phone comes
        // with spaces and a dial code.
        server.enqueue(MockResponse().setBody("""{"default_country":{"code":"ae"},
            "support":{"phone":"+971 50 123 4567","dial_code":"971","email":"help@mail.example","web_base":"https://shop.example"},
            "supported_countries":[{"code":"AE","name":"UAE","dialCode":"971","currencySymbol":"AED"}]}"""))
        PlatformConfig.refreshFromServer()
        assertEquals("AE", PlatformConfig.defaultCountryCode())
        // The display form keeps +971 and joins the rest: "+971 50 123 4567" becomes "+971
        // 501234567".
        assertEquals("+971 501234567", PlatformConfig.supportPhoneDisplay())
        assertEquals("https://shop.example/privacy", AppConfig.getWebUrl("/privacy"))
        // The stored phone keeps digits only: 971501234567.
        assertEquals("971501234567", session.getPlatformSupportPhone())
        assertEquals("help@mail.example", session.getPlatformSupportEmail())
        assertTrue(session.getPlatformCountriesJson()!!.contains("UAE"))
    }

    @Test
    fun threeWrongPinsLockForThirtyMinutes() {
        // A fixed clock value makes the lock window exact.
        val now = 1_000_000L
        assertEquals(0L, session.recordPinFailure(now))
        assertEquals(0L, session.recordPinFailure(now))
        // Only the third failure locks, and it returns the lock length: 30 × 60 × 1000 = 1,800,000
        // ms.
        assertEquals(30 * 60 * 1000L, session.recordPinFailure(now))
        assertTrue(session.isPinLocked(now + 29 * 60 * 1000L))
        // At one minute before the end the lock holds; at exactly thirty minutes it has ended.
        assertFalse(session.isPinLocked(now + 30 * 60 * 1000L))
        // Reaching the lock resets the failure count to 0.
        assertEquals(0, session.getPinFailedCount())
    }

    @Test
    fun checkoutDraftSurvivesRestart() {
        // A null retailer id and an item whose name is only spaces test what the draft store
        // keeps.
        CheckoutDraftStore.save(
            CheckoutDraftStore.Draft(
                retailerId = null, retailerPhone = "5550000002", storeName = "Sharma Kirana", category = "Grocery",
                items = listOf(OrderItemRequest("Atta", 2.0, "kg"), OrderItemRequest("  ", 1.0, "piece")),
                rawText = "atta 2kg", storeCountryCode = "IN",
            )
        )
        val restored = CheckoutDraftStore.load()!!
        assertNull(restored.retailerId)
        assertEquals("Sharma Kirana", restored.storeName)
        // The blank-named item does not come back; only Atta does.
        assertEquals(listOf(OrderItemRequest("Atta", 2.0, "kg")), restored.items)
        assertEquals("atta 2kg", restored.rawText)
    }
}
