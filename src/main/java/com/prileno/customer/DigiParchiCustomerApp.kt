/*
 * Sets up the app-wide singletons when the process starts, then starts background work on an IO
 * coroutine scope. The static instance and sessionManager are assigned before anything is
 * launched, so NetworkModule's interceptor can read DigiParchiCustomerApp.instance.sessionManager
 * on any request. Cached values are applied synchronously, and the server refreshes run
 * afterwards.
 */
package com.prileno.customer

import android.app.Application
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.UpdateProfileRequest
import com.prileno.customer.push.OrderAlertBus
import com.prileno.customer.utils.CurrencyHelper
import com.prileno.customer.utils.FcmHelper
import com.prileno.customer.utils.PlatformConfig
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DigiParchiCustomerApp : Application() {

    lateinit var sessionManager: SessionManager
        private set

    /**
     * The SupervisorJob keeps a failure in one launched child, such as the config refresh, from
     * cancelling the other, such as the FCM upload.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        instance = this
        sessionManager = SessionManager(this)
        OrderAlertBus.init(this)
        CurrencyHelper.defaultSymbol = sessionManager.getCurrencySymbol()
        // The cached config is loaded before the server refresh is launched, so readers have
        // values while the network call is pending.
        PlatformConfig.loadCachedFromSession()
        refreshPlatformConfig()
        refreshFcmTokenIfLoggedIn()
    }

    private fun refreshPlatformConfig() {
        appScope.launch { PlatformConfig.refreshFromServer() }
    }

    /** Saves the current FCM token and sends it to the server when logged in. */
    private fun refreshFcmTokenIfLoggedIn() {
        if (!sessionManager.isLoggedIn()) return
        appScope.launch {
            // With no token, nothing is saved or sent; otherwise the token is stored locally
            // before the upload, and stays stored even when the upload throws, since that
            // exception is caught and dropped.
            val token = FcmHelper.getTokenOrNull() ?: return@launch
            sessionManager.saveFcmToken(token)
            try {
                NetworkModule.apiService.updateProfile(UpdateProfileRequest(fcm_token = token))
            } catch (_: Exception) {}
        }
    }

    companion object {
        lateinit var instance: DigiParchiCustomerApp
            private set
    }
}
