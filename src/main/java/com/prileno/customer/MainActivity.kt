package com.prileno.customer

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.prileno.customer.push.DigiParchiFirebaseMessagingService
import com.prileno.customer.ui.navigation.AppNavigation

/**
 * The app's start. A FragmentActivity, because the biometric prompt needs one.
 */
class MainActivity : FragmentActivity() {

    /** The link still to be opened; AppNavigation clears it once handled. */
    private var deepLinkUri by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deepLinkUri = linkOf(intent)
        // The application's own SessionManager: its login flow and the 401 logout live there.
        val sessionManager = DigiParchiCustomerApp.instance.sessionManager
        setContent {
            AppNavigation(sessionManager, deepLinkUri, onDeepLinkHandled = { deepLinkUri = null })
        }
    }

    // Pushes reopen this activity SINGLE_TOP: their link replaces any pending one.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deepLinkUri = linkOf(intent)
    }

    /** The intent's link, else an order link made of the push's order id (sent as Int or String). */
    private fun linkOf(intent: Intent?): String? {
        intent?.dataString?.let { return it }
        val extras = intent?.extras ?: return null
        val orderId = listOf(DigiParchiFirebaseMessagingService.EXTRA_ORDER_ID, "orderId").firstNotNullOfOrNull { key ->
            @Suppress("DEPRECATION")
            when (val value = extras.get(key)) {
                is Int -> value
                is String -> value.toIntOrNull()
                else -> null
            }?.takeIf { it > 0 }
        }
        return orderId?.let { "digiparchi://order/$it" }
    }
}
