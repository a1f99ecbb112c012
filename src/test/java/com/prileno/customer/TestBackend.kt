package com.prileno.customer

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import com.prileno.customer.utils.AppConfig
import com.prileno.customer.utils.SessionManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString

/** The server for tests: queued replies per path; any other path answers 404. */
class TestBackend : Dispatcher() {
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

    fun stop() {
        scenario?.close()
        server.shutdown()
        AppConfig.clearNetworkError()
    }

    @Synchronized
    fun reply(path: String, body: String, code: Int = 200) {
        replies.getOrPut(path) { ArrayDeque() }.add(MockResponse().setResponseCode(code).setBody(body))
    }

    /** The reply to [path] whenever nothing is queued for it. */
    @Synchronized
    fun always(path: String, body: String, code: Int = 200) {
        standing[path] = MockResponse().setResponseCode(code).setBody(body)
    }

    /** The bodies sent to [path] so far. */
    @Synchronized
    fun sent(path: String): List<String> = received.filter { it.path?.substringBefore('?') == path }.map { it.body.clone().readUtf8() }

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
        return replies[path]?.removeFirstOrNull() ?: standing[path]
            ?: MockResponse().setResponseCode(404).setBody("""{"message":"not found"}""")
    }
}

fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performClick()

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
