package com.prileno.customer.utils

import com.prileno.customer.BuildConfig
import com.prileno.customer.DigiParchiCustomerApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Server address and the app-wide network error banner.
 */
object AppConfig {

    private val _networkErrorEvent = MutableStateFlow<String?>(null)
    /** The banner's message; null hides it. Set from OkHttp threads. */
    val networkErrorEvent: StateFlow<String?> = _networkErrorEvent.asStateFlow()

    /** The server chosen in the app's settings (SessionManager), else the build's default. */
    fun getBaseUrl(): String =
        DigiParchiCustomerApp.instance.sessionManager.getCustomBaseUrl() ?: BuildConfig.BASE_URL

    fun postNetworkError(message: String) {
        _networkErrorEvent.value = message
    }

    fun clearNetworkError() {
        _networkErrorEvent.value = null
    }

    /** A page of the public website, e.g. getWebUrl("/privacy"). */
    fun getWebUrl(path: String): String =
        PlatformConfig.webBaseUrl().trimEnd('/') + "/" + path.trimStart('/')

    /** Upload paths come relative to the server; full URLs are returned unchanged. */
    fun resolveMediaUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        return getBaseUrl().trimEnd('/') + "/" + url.trimStart('/')
    }
}
