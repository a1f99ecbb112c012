package com.prileno.customer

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

/** The server for tests: queued replies per path; any other path answers 404. */
class TestBackend : Dispatcher() {
    val server = MockWebServer()
    private val replies = HashMap<String, ArrayDeque<MockResponse>>()
    private val received = ArrayList<RecordedRequest>()

    /** Points the app at this server once the start-up config refresh (to the build's default host) has failed. */
    fun start(): SessionManager {
        runBlocking { withTimeoutOrNull(5_000) { AppConfig.networkErrorEvent.first { it != null } } }
        AppConfig.clearNetworkError()
        server.dispatcher = this
        server.start()
        return DigiParchiCustomerApp.instance.sessionManager.apply { setCustomBaseUrl(server.url("/").toString()) }
    }

    fun stop() {
        server.shutdown()
        AppConfig.clearNetworkError()
    }

    @Synchronized
    fun reply(path: String, body: String, code: Int = 200) {
        replies.getOrPut(path) { ArrayDeque() }.add(MockResponse().setResponseCode(code).setBody(body))
    }

    /** The bodies sent to [path] so far. */
    @Synchronized
    fun sent(path: String): List<String> = received.filter { it.path?.substringBefore('?') == path }.map { it.body.clone().readUtf8() }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        received.add(request)
        return replies[request.path?.substringBefore('?')]?.removeFirstOrNull()
            ?: MockResponse().setResponseCode(404).setBody("""{"message":"not found"}""")
    }
}
