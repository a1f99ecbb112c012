package com.prileno.customer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ActivityScenario
import com.prileno.customer.utils.AppConfig
import com.prileno.customer.utils.SessionManager
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString

/**
 * The server for tests: queued replies per path; any other path answers 404. As the outer rule, it runs
 * what is left on the main looper once the test and its compose rule are done: Robolectric drops it,
 * and a dropped resume of Compose's global snapshot applier hangs every later test on Compose idling.
 */
class TestBackend : Dispatcher(), TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() = try {
            base.evaluate()
        } finally {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    val server = MockWebServer()
    private val replies = HashMap<String, ArrayDeque<MockResponse>>()
    private val received = ArrayList<RecordedRequest>()
    private val standing = HashMap<String, MockResponse>()

    /** Points the app at this server once the start-up config refresh (to the build's default host) has failed. */
    fun start(): SessionManager {
        awaitStartupRefresh()
        server.dispatcher = this
        server.start()
        return DigiParchiCustomerApp.instance.sessionManager.apply { setCustomBaseUrl(server.url("/").toString()) }
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts MainActivity (on [intent] when given), closing the one started before. */
    fun launch(intent: Intent? = null) {
        scenario?.close()
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    /** Answers the speech request the activity last started with [phrase], as the recogniser would. */
    fun sayPhrase(phrase: String) = scenario!!.onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            started.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(phrase))
        )
    }

    /** Closes the activity and the server. */
    fun stop() {
        scenario?.close()
        server.shutdown()
        AppConfig.clearNetworkError()
    }

    /** Queues a reply to [path] (to its [method] requests only, when given), sent [delayMs] after the request. */
    @Synchronized
    fun reply(path: String, body: String, code: Int = 200, method: String = "", delayMs: Long = 0) {
        replies.getOrPut(method + path) { ArrayDeque() }
            .add(MockResponse().setResponseCode(code).setBody(body).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS))
    }

    /** The reply to [path] whenever nothing is queued for it. */
    @Synchronized
    fun always(path: String, body: String, code: Int = 200) {
        standing[path] = MockResponse().setResponseCode(code).setBody(body)
    }

    /** [path] drops every connection (as a server that is down) until it is given a reply again. */
    @Synchronized
    fun down(path: String) {
        standing[path] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
    }

    /** The query strings of the requests to [path] so far. */
    @Synchronized
    fun queries(path: String): List<String> = received.filter { it.path?.substringBefore('?') == path }.map { it.path!!.substringAfter('?', "") }

    /** The bodies sent to [path] so far (with [method] only, when given). */
    @Synchronized
    fun sent(path: String, method: String? = null): List<String> = received
        .filter { it.path?.substringBefore('?') == path && (method == null || it.method == method) }
        .map { it.body.clone().readUtf8() }

    /**
     * Waits until [path] has been sent [count] times (with [method], when given), then returns the
     * bodies. It runs neither the looper nor Compose: a request that a tap has yet to launch needs the
     * compose rule's waitUntil.
     */
    fun awaitSent(path: String, method: String? = null, count: Int = 1): List<String> {
        val deadline = System.currentTimeMillis() + 5_000
        while (sent(path, method).size < count && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return sent(path, method)
    }

    companion object {
        /** Lets the app's start-up config refresh fail (its host doesn't resolve here), then hides its banner. */
        fun awaitStartupRefresh() {
            runBlocking { withTimeoutOrNull(5_000) { AppConfig.networkErrorEvent.first { it != null } } }
            AppConfig.clearNetworkError()
        }
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        received.add(request)
        val path = request.path?.substringBefore('?')
        return replies[request.method + path]?.removeFirstOrNull() ?: replies[path]?.removeFirstOrNull() ?: standing[path]
            ?: MockResponse().setResponseCode(404).setBody("""{"message":"not found"}""")
    }
}

/** Waits for [text] (answers arrive on their own threads), then taps it. */
fun ComposeTestRule.tap(text: String) {
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(text).performClick()
}

/** Waits for [text] (the server's answers come on their own threads), then checks it is shown. */
fun ComposeTestRule.shows(text: String) {
    try {
        waitUntil(5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }
    onAllNodesWithText(text, substring = true)[0].assertIsDisplayed()
}

/** Unlocks the PIN lock of a signed-in session with PIN 1234. */
fun ComposeTestRule.unlock() = "1234".forEach { tap(it.toString()) }

/** An order as the server lists it. */
fun orderJson(id: Int, status: String, store: String = "Gupta Dairy", retailerId: Int = 2, total: Double = 90.0, extra: String = "") =
    """{"id":$id,"customer_id":7,"retailer_id":$retailerId,"category":"Grocery","fulfillment_type":"delivery","status":"$status","payment_mode":"cash","payment_status":"unpaid",
    "total_amount":$total,"currency_symbol":"₹","retailer_name":"$store","created_at":"${java.time.LocalDate.now()} 08:10:00","delivery_code":"4821",
    "item_count":2,"items_summary":"Curd, Amul Butter"$extra}"""

/** An order item as the server details it. */
fun itemJson(id: Int, name: String, qty: Double = 1.0, price: Double = 90.0, extra: String = "") =
    """{"id":$id,"order_id":1,"item_name":"$name","quantity_requested":$qty,"unit":"kg","unit_price":$price$extra}"""

fun ordersJson(vararg orders: String) = """{"orders":[${orders.joinToString(",")}]}"""

fun detailJson(order: String, vararg items: String) = """{"order":$order,"items":[${items.joinToString(",")}]}"""
