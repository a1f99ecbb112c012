/*
 * Drives the app under Robolectric from a text script. run sets up the device shadows and launches
 * MainActivity. Each script line is then split by words and dispatched by command, which prints
 * the texts on screen afterward. settle alternates real sleeps, so network replies can arrive,
 * with one-frame advances of the Compose clock. The open command replaces scenario, so later
 * commands act on the new activity.
 */
package com.prileno.customer

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.prileno.customer.push.DigiParchiFirebaseMessagingService
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * The device's part for the start command (README), which builds the app for the stand-in server
 * (-Dapp.baseUrl): launches MainActivity and runs the script named by -Dapp.script, one command a
 * line, printing the screen's texts after each. Not a test: surefire leaves it out by default.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppHost {

    /**
     * The empty rule launches no activity itself. It attaches to the MainActivity that scenario
     * launches.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<DigiParchiCustomerApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Matches nodes with static or editable text and is used only for the screen dump after each
     * command.
     */
    private val anyText = SemanticsMatcher("has text") {
        it.config.getOrNull(SemanticsProperties.Text) != null || it.config.getOrNull(SemanticsProperties.EditableText) != null
    }

    @Test
    fun run() {
        // A device without biometric hardware.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)
        // Android starts the manifest's content providers (ML Kit's init among them); Robolectric doesn't.
        Robolectric.setupContentProvider(com.google.mlkit.common.internal.MlKitInitProvider::class.java, "${app.packageName}.mlkitinitprovider")
        // Launched after the biometric and ML Kit setup, so the activity starts with them already
        // in place.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Gives the startup requests and the first screens 1500 ms before the script begins.
        settle(1500)
        val script = File(System.getProperty("app.script") ?: error("-Dapp.script=FILE"))
        // Lines are trimmed, and blank lines and lines starting with # are skipped.
        for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            try {
                // A failing command prints only the first line of its message, and the script goes
                // on.
                command(words(line))
            } catch (e: Throwable) {
                println("  failed: ${e.message?.lineSequence()?.first()}")
            }
        }
    }

    /** Words of a line; "quoted words" stay one. */
    private fun words(line: String) = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()

    /**
     * The first word is the command. rest joins the other words with single spaces, so tap Order
     * #12 looks for "Order #12".
     */
    private fun command(w: List<String>) {
        val rest = w.drop(1).joinToString(" ")
        when (w[0]) {
            "tap" -> {
                // An exact match is preferred, and only then a substring, so "tap Add" clicks a
                // node reading "Add" before one reading "Add more items". The first match is
                // clicked.
                val exact = compose.onAllNodesWithText(rest)
                val nodes = if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodesWithText(rest, substring = true)
                if (nodes.fetchSemanticsNodes().isEmpty()) println("  no text \"$rest\" on screen") else nodes[0].performClick()
            }
            "type" -> {
                // The field is the first editable node whose text contains the second word. The
                // remaining words are added to what it holds, not written over it.
                val fields = compose.onAllNodes(hasSetTextAction() and hasText(w[1], substring = true))
                if (fields.fetchSemanticsNodes().isEmpty()) println("  no field \"${w[1]}\"") else fields[0].performTextInput(w.drop(2).joinToString(" "))
            }
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "wait" -> settle(w[1].toLong())
            "show" -> Unit
            "shot" -> shot(File(w[1]))
            "push" -> {
                // The nanoTime id makes every message unique. Each key=value word becomes data,
                // split at the first '=', so a value may itself contain '='.
                val message = RemoteMessage.Builder("host@fcm.googleapis.com").setMessageId("m-${System.nanoTime()}")
                w.drop(1).forEach { kv -> message.addData(kv.substringBefore('='), kv.substringAfter('=')) }
                // The service is built with Robolectric so onCreate runs, and then the message is
                // handed to it directly.
                val service = Robolectric.buildService(DigiParchiFirebaseMessagingService::class.java).create().get()
                service.onMessageReceived(message.build())
            }
            "answer" -> scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivityForResult
                // Consumes the next activity started for a result, for example a speech
                // recognizer, and returns rest as its EXTRA_RESULTS. A second answer therefore
                // finds nothing waiting.
                if (started == null) println("  nothing waits for an answer") else shadowOf(activity).receiveResult(
                    started.intent, Activity.RESULT_OK,
                    Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(rest)),
                )
            }
            "grant" -> shadowOf(app).grantPermissions(w[1])
            "location" -> {
                // Enables the network provider and sets a fix stamped with the current time, so it
                // is the newest one LocationHelper.getLastKnownLocation can find once grant has
                // added a location permission.
                val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = w[1].toDouble(); longitude = w[2].toDouble(); time = System.currentTimeMillis() }
                shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
                shadowOf(manager).simulateLocation(fix)
            }
            "toast" -> println("  toast ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
            "intents" -> generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("  intent ${it.action} ${it.dataString ?: ""} ${it.`package` ?: ""}") }
            "notifications" -> shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                // Lists every posted notification each time, not only the new ones.
                println("  notification [${it.channelId}] ${it.extras.getString("android.title")}: ${it.extras.getCharSequence("android.text")}")
            }
            "open" -> {
                // Closes the current activity and relaunches it with a VIEW intent for the given
                // URI.
                scenario.close()
                scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(w[1]), app, MainActivity::class.java))
            }
            else -> println("  unknown command ${w[0]}")
        }
        // Every command, including show, is followed by 300 ms of settling and a dump of all the
        // texts on screen.
        settle(300)
        println("  screen: " + compose.onAllNodes(anyText).fetchSemanticsNodes().joinToString(" | ") { node ->
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })).joinToString(" ")
        })
    }

    /** Lets requests to the server come back, then the screen settle. */
    private fun settle(ms: Long) {
        // Each 50 ms sleep lets background threads finish, and then one frame is advanced, so 300
        // ms gives about six frames.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            compose.mainClock.advanceTimeByFrame()
        }
    }

    private fun shot(file: File) = scenario.onActivity { activity ->
        val view = activity.window.decorView
        // The bitmap matches the decor view's size. NATIVE graphics mode makes the draw produce
        // real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.absolutePath}")
    }
}
