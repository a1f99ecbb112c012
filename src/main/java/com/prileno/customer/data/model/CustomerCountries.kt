/*
 * Supplies the country list behind dial codes, currency and phone lengths: the builtin list serves
 * until applyRemote or applyRemoteJson stores a non-empty remote list. Lookups match codes
 * case-insensitively, falling back to GLOBAL, then to IN or the first entry; phone formatting and
 * the UPI check build on them.
 */
package com.prileno.customer.data.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object CustomerCountries {

    private val BUILTIN = listOf(
        CustomerCountry("IN", "India", "🇮🇳", "+91", "INR", "₹", 10, 10),
        CustomerCountry("US", "United States", "🇺🇸", "+1", "USD", "$", 10, 10),
        CustomerCountry("GB", "United Kingdom", "🇬🇧", "+44", "GBP", "£", 10, 11),
        CustomerCountry("AE", "United Arab Emirates", "🇦🇪", "+971", "AED", "AED", 9, 9),
        CustomerCountry("CA", "Canada", "🇨🇦", "+1", "CAD", "C$", 10, 10),
        CustomerCountry("AU", "Australia", "🇦🇺", "+61", "AUD", "A$", 9, 10),
        CustomerCountry("SA", "Saudi Arabia", "🇸🇦", "+966", "SAR", "SAR", 9, 9),
        CustomerCountry("SG", "Singapore", "🇸🇬", "+65", "SGD", "S$", 8, 8),
        CustomerCountry("DE", "Germany (Europe)", "🇩🇪", "+49", "EUR", "€", 10, 11),
        CustomerCountry("NP", "Nepal", "🇳🇵", "+977", "NPR", "Rs", 10, 10),
        CustomerCountry("BD", "Bangladesh", "🇧🇩", "+880", "BDT", "৳", 10, 11),
        CustomerCountry("GLOBAL", "International / Other", "🌍", "", "USD", "$", 7, 15),
    )

    /**
     * Volatile so a list set on one thread is seen by readers of ALL on other threads.
     */
    @Volatile
    private var remote: List<CustomerCountry>? = null

    /**
     * Evaluated on each read, so a newly applied remote list takes effect at once.
     */
    val ALL: List<CustomerCountry>
        get() = remote?.takeIf { it.isNotEmpty() } ?: BUILTIN

    fun applyRemote(list: List<CustomerCountry>) {
        if (list.isEmpty()) return
        remote = list
    }

    fun applyRemoteJson(json: String) {
        try {
            val type = object : TypeToken<List<PublicCountryDto>>() {}.type
            // A null result from Gson, as for empty input, leaves the list unchanged.
            val dtos: List<PublicCountryDto> = Gson().fromJson(json, type) ?: return
            val parsed = dtos.mapNotNull { dto ->
                val code = dto.code?.trim()?.uppercase().orEmpty()
                // Entries without a code are dropped; blank fields get defaults, e.g. a missing
                // name becomes the code.
                if (code.isEmpty()) return@mapNotNull null
                CustomerCountry(
                    code = code,
                    name = dto.name?.trim().orEmpty().ifBlank { code },
                    flag = dto.flag?.trim().orEmpty().ifBlank { "🌍" },
                    dialCode = dto.dialCode?.trim().orEmpty(),
                    currencyCode = dto.currencyCode?.trim().orEmpty().ifBlank { "USD" },
                    currencySymbol = dto.currencySymbol?.trim().orEmpty().ifBlank { "$" },
                    phoneMinDigits = dto.phoneMinDigits ?: 7,
                    phoneMaxDigits = dto.phoneMaxDigits ?: 15,
                )
            }
            // If every entry was dropped, parsed is empty and the current list stays.
            applyRemote(parsed)
        } catch (_: Exception) {
            // keep the current list
        }
    }

    fun findByCode(code: String?): CustomerCountry {
        // The IN entry, or the first entry if IN is absent.
        val default = ALL.firstOrNull { it.code == "IN" } ?: ALL.first()
        if (code.isNullOrBlank()) return default
        val upper = code.trim().uppercase()
        // An unknown code such as "XX" gives GLOBAL when present, else the default.
        return ALL.firstOrNull { it.code.equals(upper, ignoreCase = true) }
            ?: ALL.firstOrNull { it.code == "GLOBAL" }
            ?: default
    }

    fun supportsUpi(countryCode: String?, currencyCode: String? = null): Boolean {
        val cc = countryCode?.trim()?.uppercase().orEmpty()
        val cur = currencyCode?.trim()?.uppercase().orEmpty()
        // Blank codes pass, so supportsUpi(null) is true.
        if (cc.isNotEmpty() && cc != "IN") return false
        if (cur.isNotEmpty() && cur != "INR") return false
        return true
    }

    fun dialDigits(code: String?): String {
        return findByCode(code).dialCode.filter { it.isDigit() }
    }

    fun formatDisplayPhone(rawPhone: String?, countryCode: String? = null): String {
        if (rawPhone.isNullOrBlank()) return ""
        val trimmed = rawPhone.trim()
        // Numbers with a leading plus are kept as typed.
        if (trimmed.startsWith("+")) return trimmed
        val digits = trimmed.filter { it.isDigit() }
        if (digits.isEmpty()) return trimmed
        val dial = findByCode(countryCode).dialCode
        // E.g. "98765 43210" with "IN" gives "+91 9876543210"; GLOBAL's blank dial code leaves
        // only the digits.
        return if (dial.isNotBlank()) "$dial $digits" else digits
    }
}
