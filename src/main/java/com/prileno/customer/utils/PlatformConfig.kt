/*
 * Keeps the platform's default country, support contact details and web base URL in volatile
 * in-memory fields, which start from compile-time fallbacks, and exposes getters that clean up
 * each value as it is read. loadCachedFromSession restores the values that SessionManager saved
 * earlier. refreshFromServer fetches the public config on the IO dispatcher, merges its non-empty
 * fields through applyConfig, then saves the merged cache with persist. Both paths also pass the
 * supported-country list on to CustomerCountries. Exceptions are caught and ignored, so callers
 * keep the last good values or the fallbacks.
 */
package com.prileno.customer.utils

import android.net.Uri
import com.prileno.customer.DigiParchiCustomerApp
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.CustomerCountries
import com.prileno.customer.data.model.CustomerCountry
import com.prileno.customer.data.model.PublicAppConfigResponse
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runtime platform defaults fetched from the server. Falls back to compile-time values.
 */
object PlatformConfig {

    private const val FALLBACK_WEB = "https://web.example"
    private const val FALLBACK_SUPPORT_PHONE = "5550100100"
    private const val FALLBACK_SUPPORT_DIAL = "91"
    private const val FALLBACK_SUPPORT_EMAIL = "support@mail.example"

    /**
     * Each cache field is volatile so that writes made on the IO thread are visible to getters on
     * other threads. Fields are assigned one at a time, so a reader can briefly see old and new
     * values mixed.
     */
    @Volatile
    private var cachedDefaultCountryCode: String = "IN"
    @Volatile
    private var cachedSupportPhone: String = FALLBACK_SUPPORT_PHONE
    @Volatile
    private var cachedSupportDial: String = FALLBACK_SUPPORT_DIAL
    @Volatile
    private var cachedSupportEmail: String = FALLBACK_SUPPORT_EMAIL
    @Volatile
    private var cachedSupportWhatsapp: String = ""
    @Volatile
    private var cachedWebBase: String = FALLBACK_WEB

    fun defaultCountryCode(): String =
        cachedDefaultCountryCode.ifBlank { "IN" }

    fun supportPhoneDigits(): String =
        cachedSupportPhone.filter { it.isDigit() }.ifBlank { FALLBACK_SUPPORT_PHONE }

    /**
     * The dial prefix is stripped only when more than four digits would remain. For example, with
     * dial "12" the number "121234567" (9 digits, more than 6) shows as "+12 1234567", while
     * "1234" stays "+12 1234".
     */
    fun supportPhoneDisplay(): String {
        val dial = cachedSupportDial.filter { it.isDigit() }.ifBlank { FALLBACK_SUPPORT_DIAL }
        val local = supportPhoneDigits()
        val localNational = if (local.startsWith(dial) && local.length > dial.length + 4) {
            local.removePrefix(dial)
        } else {
            local
        }
        return "+$dial $localNational"
    }

    fun supportDisplayLabel(): String {
        val email = cachedSupportEmail.trim().ifBlank { FALLBACK_SUPPORT_EMAIL }
        return "${supportPhoneDisplay()} · $email"
    }

    fun supportWhatsAppUrl(prefill: String = "Hi DigiParchi Support! I need assistance."): String {
        val custom = cachedSupportWhatsapp.trim()
        if (custom.startsWith("http://") || custom.startsWith("https://")) {
            return custom
        }
        val dial = cachedSupportDial.filter { it.isDigit() }.ifBlank { FALLBACK_SUPPORT_DIAL }
        var local = supportPhoneDigits()
        if (!local.startsWith(dial)) {
            local = "$dial$local"
        }
        val text = Uri.encode(prefill)
        return "https://wa.me/$local?text=$text"
    }

    fun supportEmail(): String =
        cachedSupportEmail.trim().ifBlank { FALLBACK_SUPPORT_EMAIL }

    fun webBaseUrl(): String =
        cachedWebBase.trim().ifBlank { FALLBACK_WEB }

    /**
     * Fetches platform config and updates runtime cache + SessionManager.
     * Failures are ignored.
     */
    suspend fun refreshFromServer() = withContext(Dispatchers.IO) {
        try {
            val response = NetworkModule.apiService.getPublicConfig()
            if (!response.isSuccessful) return@withContext
            val body = response.body() ?: return@withContext
            // applyConfig runs before persist, so the values saved are the merged cache, including
            // fields the server left out, not the raw response.
            applyConfig(body)
            persist(body)
        } catch (_: Exception) {
            // Keep cached / fallback values
        }
    }

    /**
     * Replaces each cached field with the value stored in SessionManager, falling back to its
     * default when the stored value is blank. The WhatsApp field may stay blank, because
     * supportWhatsAppUrl then builds the link from the phone number. Any exception leaves the
     * current values unchanged.
     */
    fun loadCachedFromSession() {
        try {
            val session = DigiParchiCustomerApp.instance.sessionManager
            cachedDefaultCountryCode = session.getPlatformDefaultCountry().ifBlank { "IN" }
            cachedSupportPhone = session.getPlatformSupportPhone().ifBlank { FALLBACK_SUPPORT_PHONE }
            cachedSupportDial = session.getPlatformSupportDial().ifBlank { FALLBACK_SUPPORT_DIAL }
            cachedSupportEmail = session.getPlatformSupportEmail().ifBlank { FALLBACK_SUPPORT_EMAIL }
            cachedSupportWhatsapp = session.getPlatformSupportWhatsapp()
            cachedWebBase = session.getPlatformWebBase().ifBlank { FALLBACK_WEB }
            val countriesJson = session.getPlatformCountriesJson()
            if (!countriesJson.isNullOrBlank()) {
                CustomerCountries.applyRemoteJson(countriesJson)
            }
        } catch (_: Exception) {
        }
    }

    private fun applyConfig(body: PublicAppConfigResponse) {
        // The nested default country, when present, overrides the plain code
        body.default_country_code?.trim()?.takeIf { it.isNotEmpty() }?.let {
            cachedDefaultCountryCode = it.uppercase()
        }
        body.default_country?.code?.trim()?.takeIf { it.isNotEmpty() }?.let {
            cachedDefaultCountryCode = it.uppercase()
        }

        // Server values replace the cache only when they are non-empty after filtering to digits
        // or trimming, so a partial support block keeps the earlier values for the missing fields.
        // For example, the phone "+1 (234)" is stored as "1234".
        body.support?.let { support ->
            support.phone?.filter { it.isDigit() }?.takeIf { it.isNotEmpty() }?.let {
                cachedSupportPhone = it
            }
            support.dial_code?.filter { it.isDigit() }?.takeIf { it.isNotEmpty() }?.let {
                cachedSupportDial = it
            }
            support.email?.trim()?.takeIf { it.isNotEmpty() }?.let { cachedSupportEmail = it }
            support.whatsapp?.trim()?.takeIf { it.isNotEmpty() }?.let { cachedSupportWhatsapp = it }
            support.web_base?.trim()?.takeIf { it.isNotEmpty() }?.let { cachedWebBase = it }
        }

        // Entries with a blank code are dropped. Other missing fields get defaults: the name falls
        // back to the code, the currency to "USD" and "$", and the phone length range to 7 to 15
        // digits. An empty or absent list leaves CustomerCountries unchanged.
        val supported = body.supported_countries.orEmpty()
        if (supported.isNotEmpty()) {
            val mapped = supported.mapNotNull { dto ->
                val code = dto.code?.trim()?.uppercase().orEmpty()
                if (code.isEmpty()) return@mapNotNull null
                CustomerCountry(
                    code = code,
                    name = dto.name?.trim().orEmpty().ifBlank { code },
                    flag = dto.flag?.trim().orEmpty().ifBlank { "\uD83C\uDF0D" },
                    dialCode = dto.dialCode?.trim().orEmpty(),
                    currencyCode = dto.currencyCode?.trim().orEmpty().ifBlank { "USD" },
                    currencySymbol = dto.currencySymbol?.trim().orEmpty().ifBlank { "$" },
                    phoneMinDigits = dto.phoneMinDigits ?: 7,
                    phoneMaxDigits = dto.phoneMaxDigits ?: 15
                )
            }
            CustomerCountries.applyRemote(mapped)
        }
    }

    private fun persist(body: PublicAppConfigResponse) {
        try {
            val session = DigiParchiCustomerApp.instance.sessionManager
            // Saves the raw server country list as JSON, not the mapped CustomerCountry list.
            // loadCachedFromSession later passes that JSON to CustomerCountries.applyRemoteJson.
            val countriesJson = body.supported_countries?.takeIf { it.isNotEmpty() }
                ?.let { Gson().toJson(it) }
            session.savePlatformDefaults(
                defaultCountry = cachedDefaultCountryCode,
                supportPhone = cachedSupportPhone,
                supportDial = cachedSupportDial,
                supportEmail = cachedSupportEmail,
                supportWhatsapp = cachedSupportWhatsapp,
                webBase = cachedWebBase,
                countriesJson = countriesJson
            )
        } catch (_: Exception) {
        }
    }
}
