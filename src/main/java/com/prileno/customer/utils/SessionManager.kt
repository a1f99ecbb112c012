/*
 * Keeps a customer's session, PIN lockout counters, regional settings, favourite stores and
 * platform defaults in one SharedPreferences instance. The companion builds that instance once per
 * SessionManager as an encrypted store, first copying entries from the older plain store and then
 * emptying it. Getters read keys with fixed fallbacks, and setters write through apply(). A
 * StateFlow tracks whether a non-empty token is stored: the constructor seeds it, saveUserSession
 * sets it true and logout sets it false. recordPinFailure and getPinLockRemainingMs share the
 * failure count and lock deadline, and logout wipes the store and then rewrites a chosen subset so
 * lockout and regional values carry over.
 */
package com.prileno.customer.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionManager(context: Context) {

    // 1. Flow exposing the login state to observers
    private val _isLoggedIn = MutableStateFlow(false)
    /**
     * Read-only view for observers. Only the init block, saveUserSession and logout change it, so
     * updateToken alters the stored token without emitting a new value.
     */
    val isLoggedInFlow: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    // ── Parchi creation draft ──
    fun saveParchiDraftJson(json: String) {
        // Stores the string as given, with no parsing. logout does not carry this key over, so a
        // sign-out discards any draft.
        prefs.edit().putString(KEY_PARCHI_DRAFT, json).apply()
    }

    /**
     * Returns null when nothing was saved, or after clearParchiDraft or logout.
     */
    fun getParchiDraftJson(): String? =
        prefs.getString(KEY_PARCHI_DRAFT, null)

    fun clearParchiDraft() {
        prefs.edit().remove(KEY_PARCHI_DRAFT).apply()
    }

    // 2. Storage initializer: encrypted preferences with migration from the old plain store
    companion object {
        /**
         * File backing the encrypted store; OLD_PREFS_NAME is the plain store that
         * initializePreferences reads and then empties.
         */
        private const val SECURE_PREFS_NAME = "digiparchi_customer_secure_session"
        private const val OLD_PREFS_NAME = "digiparchi_session"
        
        private const val KEY_TOKEN = "jwt_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_PHONE = "user_phone"
        private const val KEY_USER_ADDRESS = "user_address"
        private const val KEY_USER_LANDMARK = "user_landmark"
        /**
         * Holds whatever string saveUserSession or updatePin receives, unchanged.
         */
        private const val KEY_PIN_HASH = "local_pin_hash"
        private const val KEY_PIN_LOCKED_UNTIL = "pin_locked_until_ms"
        private const val KEY_PIN_FAILED_COUNT = "pin_failed_count"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"

        private const val KEY_USER_ROLE = "user_role"
        private const val KEY_SELECTED_RETAILER_ID = "selected_retailer_id"
        private const val KEY_SELECTED_RETAILER_NAME = "selected_retailer_name"
        private const val KEY_RECOVERY_CODE = "user_recovery_code"
        private const val KEY_FAVORITE_STORES = "favorite_stores_set"

        /**
         * Public so callers can show attempts left. The third consecutive failure starts a
         * PIN_LOCKOUT_MS lock.
         */
        const val PIN_MAX_FAILURES = 3
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, which recordPinFailure adds to the current time to get
         * the lock deadline.
         */
        private const val PIN_LOCKOUT_MS = 30 * 60 * 1000L // 30 minutes
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_PARCHI_DRAFT = "parchi_draft_json"

        // Country / currency preferences (multi-country support)
        private const val KEY_COUNTRY_CODE = "user_country_code"       // ISO 3166-1 alpha-2 (e.g. "IN", "AE")
        private const val KEY_CURRENCY_CODE = "user_currency_code"     // ISO 4217 (e.g. "INR", "AED")
        private const val KEY_CURRENCY_SYMBOL = "user_currency_symbol" // Display symbol (e.g. "₹", "AED")

        private const val KEY_PROFILE_IMAGE_PATH = "profile_image_path"

        // Platform-level defaults
        private const val KEY_PLATFORM_DEFAULT_COUNTRY = "platform_default_country"
        private const val KEY_PLATFORM_SUPPORT_PHONE = "platform_support_phone"
        private const val KEY_PLATFORM_SUPPORT_DIAL = "platform_support_dial"
        private const val KEY_PLATFORM_SUPPORT_EMAIL = "platform_support_email"
        private const val KEY_PLATFORM_SUPPORT_WHATSAPP = "platform_support_whatsapp"
        private const val KEY_PLATFORM_WEB_BASE = "platform_web_base"
        private const val KEY_PLATFORM_COUNTRIES_JSON = "platform_countries_json"

        /**
         * When creating the encrypted store throws, the catch returns the plain store itself, and
         * the identity check below then skips migration entirely.
         */
        private fun initializePreferences(context: Context): SharedPreferences {
            val oldPrefs = context.getSharedPreferences(OLD_PREFS_NAME, Context.MODE_PRIVATE)
            
            val securePrefs = try {
                // getOrCreate makes the AES256-GCM master key in the Android Keystore on first use
                // and returns the same alias on later calls.
                val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                EncryptedSharedPreferences.create(
                    SECURE_PREFS_NAME,
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                // Fall back to plain SharedPreferences if encrypted storage can't be created.
                oldPrefs
            }

            // In the fallback case both references are the same object, so this check stops the
            // plain store from being copied into itself and then cleared.
            if (securePrefs != oldPrefs) {
                // After one successful migration the old store is empty, so later launches skip
                // the copy.
                val allOldEntries = oldPrefs.all
                if (allOldEntries.isNotEmpty()) {
                    securePrefs.edit().apply {
                        for ((key, value) in allOldEntries) {
                            // Covers every value type SharedPreferences can hold; the only set
                            // type it stores is a set of strings.
                            when (value) {
                                is String -> putString(key, value)
                                is Int -> putInt(key, value)
                                is Long -> putLong(key, value)
                                is Float -> putFloat(key, value)
                                is Boolean -> putBoolean(key, value)
                                is Set<*> -> {
                                    @Suppress("UNCHECKED_CAST")
                                    val stringSet = value as? Set<String>
                                    putStringSet(key, stringSet)
                                }
                            }
                        }
                    }.apply()
                    // Clear old plain-text preferences after migration
                    oldPrefs.edit().clear().apply()
                }
            }
            return securePrefs
        }
    }

    /**
     * Built in each constructor call, so every new SessionManager repeats key lookup and the
     * migration check.
     */
    private val prefs: SharedPreferences = initializePreferences(context)

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below prefs; placed
     * above it, prefs would not yet be assigned.
     */
    init {
        // Seed the reactive flow on startup
        _isLoggedIn.value = !prefs.getString(KEY_TOKEN, null).isNullOrEmpty()
    }

    // 3. Session save
    fun saveUserSession(
        token: String,
        id: Int,
        name: String,
        phone: String,
        pin: String,
        address: String? = null,
        landmark: String? = null,
        role: String = "customer",
        countryCode: String? = null,
        currencyCode: String? = null,
        currencySymbol: String? = null,
    ) {
        // Null or blank arguments fall back to the stored value. Input " ae " becomes "ae": it is
        // trimmed but not uppercased, unlike setCountryCode. The symbol falls back to the stored
        // symbol if it is not blank, and otherwise to "₹".
        val resolvedCountry = countryCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: getCountryCode()
        val resolvedCurrency = currencyCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: getCurrencyCode()
        val resolvedSymbol = currencySymbol?.trim()?.takeIf { it.isNotEmpty() }
            ?: getCurrencySymbol().takeIf { it.isNotBlank() }
            ?: "₹"

        // All fields go into one editor, so a single apply writes them together. A null address or
        // landmark passed to putString removes that key instead of keeping an old value.
        val editor = prefs.edit().apply {
            putString(KEY_TOKEN, token)
            putInt(KEY_USER_ID, id)
            putString(KEY_USER_NAME, name)
            putString(KEY_USER_PHONE, phone)
            putString(KEY_PIN_HASH, pin)
            putString(KEY_USER_ADDRESS, address)
            putString(KEY_USER_LANDMARK, landmark)
            putString(KEY_USER_ROLE, role)
            putString(KEY_COUNTRY_CODE, resolvedCountry)
            putString(KEY_CURRENCY_CODE, resolvedCurrency)
            putString(KEY_CURRENCY_SYMBOL, resolvedSymbol)
            // First-login default: biometrics on (user can opt-out in Settings).
            if (!prefs.contains(KEY_BIOMETRIC_ENABLED)) {
                putBoolean(KEY_BIOMETRIC_ENABLED, true)
            }
        }
        // apply updates the in-memory map at once and writes to disk in the background, so getters
        // on this instance see the new session right away.
        editor.apply()
        // Mirror currency to the global helper.
        CurrencyHelper.defaultSymbol = resolvedSymbol
        // Flip reactive state instantly
        _isLoggedIn.value = true
    }

    // ── Country + currency storage ────────────────────────────────────
    fun getCountryCode(): String = prefs.getString(KEY_COUNTRY_CODE, "IN") ?: "IN"
    /**
     * Trims and uppercases, so " ae" is stored as "AE".
     */
    fun setCountryCode(code: String) { prefs.edit().apply { putString(KEY_COUNTRY_CODE, code.trim().uppercase()); }.apply() }
    fun getCurrencyCode(): String = prefs.getString(KEY_CURRENCY_CODE, "INR") ?: "INR"
    fun getCurrencySymbol(): String = prefs.getString(KEY_CURRENCY_SYMBOL, "₹") ?: "₹"
    /**
     * A null or blank code leaves the stored currency code alone and changes only the symbol.
     */
    fun setCurrency(symbol: String, code: String? = null) {
        val e = prefs.edit().putString(KEY_CURRENCY_SYMBOL, symbol)
        if (!code.isNullOrBlank()) e.putString(KEY_CURRENCY_CODE, code.trim().uppercase())
        e.apply()
        // Keeps CurrencyHelper in step, as saveUserSession and logout do.
        CurrencyHelper.defaultSymbol = symbol
    }

    // ── Role persistence ─────────────────────────────────────────────
    fun getUserRole(): String      = prefs.getString(KEY_USER_ROLE, "customer") ?: "customer"
    fun updateUserRole(role: String) {
        prefs.edit().putString(KEY_USER_ROLE, role).apply()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)
    /**
     * -1 means no user has been saved.
     */
    fun getUserId(): Int    = prefs.getInt(KEY_USER_ID, -1)
    fun getUserName(): String = prefs.getString(KEY_USER_NAME, "Customer") ?: "Customer"
    fun getUserPhone(): String = prefs.getString(KEY_USER_PHONE, "") ?: ""
    fun getUserAddress(): String? = prefs.getString(KEY_USER_ADDRESS, null)
    fun getUserLandmark(): String? = prefs.getString(KEY_USER_LANDMARK, null)
    /**
     * Survives logout, together with the last phone number.
     */
    fun getSavedPin(): String? = prefs.getString(KEY_PIN_HASH, null)

    // ── Biometric opt-in ─────────────────────────────────────────────
    fun isBiometricEnabled(): Boolean {
        // Default ON when never set.
        if (!prefs.contains(KEY_BIOMETRIC_ENABLED)) return true
        return prefs.getBoolean(KEY_BIOMETRIC_ENABLED, true)
    }

    fun setBiometricEnabled(enabled: Boolean) {
        // commit writes to disk synchronously on the calling thread; its success flag is ignored.
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).commit()
    }
    fun getProfileImagePath(): String? = prefs.getString(KEY_PROFILE_IMAGE_PATH, null)
    
    fun updateProfileImagePath(path: String?) {
        prefs.edit().putString(KEY_PROFILE_IMAGE_PATH, path).apply()
    }
    
    fun updateUserName(name: String) {
        prefs.edit().putString(KEY_USER_NAME, name).apply()
    }

    /**
     * Omitting landmark passes null, which removes any stored landmark.
     */
    fun updateUserAddress(address: String, landmark: String? = null) {
        prefs.edit().apply {
            putString(KEY_USER_ADDRESS, address)
            putString(KEY_USER_LANDMARK, landmark)
        }.apply()
    }
    
    /**
     * A new PIN resets the failure count and lock deadline through a second, separate edit.
     */
    fun updatePin(newPin: String) {
        prefs.edit().putString(KEY_PIN_HASH, newPin).apply()
        clearPinLockout()
    }

    fun updateToken(token: String) {
        // A blank token is ignored and the previous token stays stored.
        if (token.isBlank()) return
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    /**
     * Returns remaining lockout duration in ms (0 = not locked).
     * An expired lockout resets the failure count.
     */
    fun getPinLockRemainingMs(nowMs: Long = System.currentTimeMillis()): Long {
        // 0 means no lock was ever set, or that it was cleared.
        val until = prefs.getLong(KEY_PIN_LOCKED_UNTIL, 0L)
        if (until <= 0L) return 0L
        val remaining = until - nowMs
        // Reading an expired lock also resets it. If the lock runs until 1,000,000 and nowMs is
        // 1,000,001, the count and deadline return to 0 and the next failure counts as the first
        // again.
        if (remaining <= 0L) {
            prefs.edit().putInt(KEY_PIN_FAILED_COUNT, 0).putLong(KEY_PIN_LOCKED_UNTIL, 0L).apply()
            return 0L
        }
        return remaining
    }

    fun isPinLocked(nowMs: Long = System.currentTimeMillis()): Boolean =
        getPinLockRemainingMs(nowMs) > 0L

    fun getPinFailedCount(): Int = prefs.getInt(KEY_PIN_FAILED_COUNT, 0)

    /**
     * Returns the lock time now in force. Counts go 0→1 and 1→2, each returning 0. On 2→3 the
     * deadline becomes nowMs + 1,800,000 and 1,800,000 is returned. While locked, the count stays
     * put and the remaining time is returned.
     */
    fun recordPinFailure(nowMs: Long = System.currentTimeMillis()): Long {
        if (isPinLocked(nowMs)) return getPinLockRemainingMs(nowMs)
        val next = getPinFailedCount() + 1
        if (next >= PIN_MAX_FAILURES) {
            val until = nowMs + PIN_LOCKOUT_MS
            prefs.edit().putInt(KEY_PIN_FAILED_COUNT, next).putLong(KEY_PIN_LOCKED_UNTIL, until).apply()
            return PIN_LOCKOUT_MS
        }
        prefs.edit().putInt(KEY_PIN_FAILED_COUNT, next).apply()
        return 0L
    }

    fun clearPinLockout() {
        prefs.edit().putInt(KEY_PIN_FAILED_COUNT, 0).putLong(KEY_PIN_LOCKED_UNTIL, 0L).apply()
    }
    /**
     * Reads the stored token directly instead of the flow, so it reflects updateToken writes too.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrEmpty()

    // Selected retailer storefront
    fun setSelectedRetailer(id: Int, name: String) {
        prefs.edit().apply {
            putInt(KEY_SELECTED_RETAILER_ID, id)
            putString(KEY_SELECTED_RETAILER_NAME, name)
        }.apply()
    }

    fun getSelectedRetailerId(): Int = prefs.getInt(KEY_SELECTED_RETAILER_ID, 1)
    fun getSelectedRetailerName(): String = prefs.getString(KEY_SELECTED_RETAILER_NAME, "My Local Store") ?: "My Local Store"

    // Recovery code & notification token
    fun saveRecoveryCode(code: String) {
        prefs.edit().putString(KEY_RECOVERY_CODE, code).apply()
    }
    fun getRecoveryCode(): String? = prefs.getString(KEY_RECOVERY_CODE, null)

    fun saveFcmToken(token: String) {
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply()
    }
    fun getFcmToken(): String? = prefs.getString(KEY_FCM_TOKEN, null)

    /**
     * Entries are encoded as "id|name|category". The trailing pipe in the prefix stops id 1 from
     * matching an entry for id 12.
     */
    fun isStoreFavorite(storeId: Int): Boolean {
        val set = prefs.getStringSet(KEY_FAVORITE_STORES, setOf()) ?: setOf()
        return set.any { it.startsWith("$storeId|") }
    }

    fun toggleFavoriteStore(storeId: Int, storeName: String, category: String): Boolean {
        // Copies into a HashSet because the set returned by getStringSet must not be modified in
        // place.
        val set = HashSet(prefs.getStringSet(KEY_FAVORITE_STORES, setOf()) ?: setOf())
        val existingEntry = set.find { it.startsWith("$storeId|") }
        val isNowFav: Boolean
        if (existingEntry != null) {
            set.remove(existingEntry)
            isNowFav = false
        } else {
            // Adds a new entry only when no entry with this id exists, so each id appears at most
            // once through this path.
            set.add("$storeId|$storeName|$category")
            isNowFav = true
        }
        prefs.edit().putStringSet(KEY_FAVORITE_STORES, set).apply()
        return isNowFav
    }

    /**
     * Drops entries with fewer than three parts or a non-numeric id. List order follows set
     * iteration and is not stable.
     */
    fun getFavoriteStoresList(): List<Triple<Int, String, String>> {
        val set = prefs.getStringSet(KEY_FAVORITE_STORES, setOf()) ?: setOf()
        return set.mapNotNull {
            val parts = it.split("|")
            if (parts.size >= 3) {
                val id = parts[0].toIntOrNull() ?: return@mapNotNull null
                Triple(id, parts[1], parts[2])
            } else null
        }
    }

    fun removeFavoriteStore(storeId: Int) {
        val set = HashSet(prefs.getStringSet(KEY_FAVORITE_STORES, setOf()) ?: setOf())
        // Removes every entry for this id, and writes the set back even when nothing matched.
        set.removeAll { it.startsWith("$storeId|") }
        prefs.edit().putStringSet(KEY_FAVORITE_STORES, set).apply()
    }

    /**
     * This key is written only by setCustomBaseUrl and logout, and logout preserves it.
     */
    fun getCustomBaseUrl(): String? = prefs.getString("custom_base_url", null)

    fun setCustomBaseUrl(url: String?) {
        if (url.isNullOrBlank()) {
            prefs.edit().remove("custom_base_url").apply()
        } else {
            // A value without a trailing slash gets one appended; a value that already ends in a
            // slash is stored unchanged.
            val formatted = if (url.endsWith("/")) url else "$url/"
            prefs.edit().putString("custom_base_url", formatted).apply()
        }
    }

    // ── Platform-default country and support contacts ──
    fun getPlatformDefaultCountry(): String =
        prefs.getString(KEY_PLATFORM_DEFAULT_COUNTRY, "IN") ?: "IN"

    fun getPlatformSupportPhone(): String =
        prefs.getString(KEY_PLATFORM_SUPPORT_PHONE, "") ?: ""

    fun getPlatformSupportDial(): String =
        prefs.getString(KEY_PLATFORM_SUPPORT_DIAL, "91") ?: "91"

    fun getPlatformSupportEmail(): String =
        prefs.getString(KEY_PLATFORM_SUPPORT_EMAIL, "") ?: ""

    fun getPlatformSupportWhatsapp(): String =
        prefs.getString(KEY_PLATFORM_SUPPORT_WHATSAPP, "") ?: ""

    fun getPlatformWebBase(): String =
        prefs.getString(KEY_PLATFORM_WEB_BASE, "") ?: ""

    fun getPlatformCountriesJson(): String? =
        prefs.getString(KEY_PLATFORM_COUNTRIES_JSON, null)

    /** Persist the platform defaults; phone and dial numbers keep digits only. */
    @Throws(IOException::class)
    fun savePlatformDefaults(
        defaultCountry: String,
        supportPhone: String,
        supportDial: String,
        supportEmail: String,
        supportWhatsapp: String,
        webBase: String,
        countriesJson: String?,
    ) {
        // Phone and dial keep only digits, so "+1 (234) 5" becomes "12345". A null or blank
        // countriesJson leaves the previous list in place.
        prefs.edit().apply {
            putString(KEY_PLATFORM_DEFAULT_COUNTRY, defaultCountry.trim().uppercase())
            putString(KEY_PLATFORM_SUPPORT_PHONE, supportPhone.filter { it.isDigit() })
            putString(KEY_PLATFORM_SUPPORT_DIAL, supportDial.filter { it.isDigit() })
            putString(KEY_PLATFORM_SUPPORT_EMAIL, supportEmail.trim())
            putString(KEY_PLATFORM_SUPPORT_WHATSAPP, supportWhatsapp.trim())
            putString(KEY_PLATFORM_WEB_BASE, webBase.trim())
            if (!countriesJson.isNullOrBlank()) putString(KEY_PLATFORM_COUNTRIES_JSON, countriesJson)
        }.apply()
    }

    /**
     * Whatever is not read here is dropped: token, user id, name, address, role, retailer,
     * favourites, recovery code, FCM token, profile image and draft.
     */
    fun logout() {
        // Preserve fields that must survive a session clear (server URL override,
        // last-used country/locale, biometric preference, and PIN lockout state —
        // otherwise logging out would instantly bypass the 30-min lockout).
        val customUrl        = getCustomBaseUrl()
        val savedPin         = getSavedPin()
        val lastPhone        = getUserPhone()
        // Returns true when the key was never set, so after logout the preference is stored
        // explicitly.
        val bioEnabled       = isBiometricEnabled()
        val pinFailed        = getPinFailedCount()
        // A raw read rather than getPinLockRemainingMs, so an expired deadline is copied as is and
        // is reset on the next lock check.
        val pinLockedUntil   = prefs.getLong(KEY_PIN_LOCKED_UNTIL, 0L)
        val countryCode      = getCountryCode()
        val currencyCode     = getCurrencyCode()
        val currencySymbol   = getCurrencySymbol()
        val platformDefaultCountry      = getPlatformDefaultCountry()
        val platformSupportPhone        = getPlatformSupportPhone()
        val platformSupportDial         = getPlatformSupportDial()
        val platformSupportEmail        = getPlatformSupportEmail()
        val platformSupportWhatsapp     = getPlatformSupportWhatsapp()
        val platformWebBase             = getPlatformWebBase()
        val platformCountries           = getPlatformCountriesJson()
        // Clear and rewrite use separate editors applied in order. The in-memory map updates
        // synchronously, so the rewrite lands after the clear.
        prefs.edit().clear().apply()
        prefs.edit().apply {
            if (customUrl != null) putString("custom_base_url", customUrl)
            // Keep the saved PIN and last phone number.
            if (!savedPin.isNullOrBlank()) putString(KEY_PIN_HASH, savedPin)
            if (lastPhone.isNotBlank()) putString(KEY_USER_PHONE, lastPhone)
            putBoolean(KEY_BIOMETRIC_ENABLED, bioEnabled)
            putInt(KEY_PIN_FAILED_COUNT, pinFailed)
            putLong(KEY_PIN_LOCKED_UNTIL, pinLockedUntil)
            putString(KEY_COUNTRY_CODE, countryCode)
            putString(KEY_CURRENCY_CODE, currencyCode)
            putString(KEY_CURRENCY_SYMBOL, currencySymbol)
            putString(KEY_PLATFORM_DEFAULT_COUNTRY, platformDefaultCountry)
            putString(KEY_PLATFORM_SUPPORT_PHONE, platformSupportPhone)
            putString(KEY_PLATFORM_SUPPORT_DIAL, platformSupportDial)
            putString(KEY_PLATFORM_SUPPORT_EMAIL, platformSupportEmail)
            putString(KEY_PLATFORM_SUPPORT_WHATSAPP, platformSupportWhatsapp)
            putString(KEY_PLATFORM_WEB_BASE, platformWebBase)
            if (!platformCountries.isNullOrBlank()) putString(KEY_PLATFORM_COUNTRIES_JSON, platformCountries)
        }.apply()
        // Restore global currency default for the rest of the app.
        CurrencyHelper.defaultSymbol = currencySymbol
        // Observers see the logged-out state only after the preserved values are back in place.
        _isLoggedIn.value = false
    }

    /**
     * Same as [logout]: clears the session but keeps the server URL override,
     * biometric preference and PIN lockout state.
     */
    fun clearSession() {
        // Delegates entirely, so any change to logout applies here as well.
        logout()
    }
}
