/*
 * Formats amounts to two decimals with a currency symbol and turns phone numbers into digits with
 * a dial code. When the symbol is missing or blank, the shared default is used, and then "₹".
 */
package com.prileno.customer.utils

import java.util.Locale

object CurrencyHelper {

    /**
     * Volatile, so a symbol set on one thread is seen when formatting on others.
     */
    @Volatile
    var defaultSymbol: String = "₹"

    fun format(amount: Double, symbol: String? = null): String {
        val sym = (symbol ?: defaultSymbol).trim().ifBlank { "₹" }
        val value = String.format(Locale.US, "%.2f", amount)
        // 12.5 with "₹" gives "₹12.50", and with "Rs" gives "Rs 12.50".
        return when (sym) {
            "₹", "$", "€", "£", "৳" -> "$sym$value"
            else -> "$sym $value"
        }
    }

    fun format(amount: Float, symbol: String? = null): String =
        format(amount.toDouble(), symbol)

    fun getSymbol(symbol: String? = null): String =
        (symbol ?: defaultSymbol).trim().ifBlank { "₹" }

    /** Returns the phone as digits only, prefixing the dial code to local-looking numbers. */
    fun formatInternationalPhone(rawPhone: String, defaultDialCode: String = "91"): String {
        val digits = rawPhone.filter { it.isDigit() }
        val cleanDial = defaultDialCode.filter { it.isDigit() }.ifBlank { "91" }
        if (digits.isEmpty()) return ""
        if (rawPhone.trim().startsWith("+")) return digits
        // "98765 43210" becomes 9876543210, which does not start with 91, so it gets the prefix
        // and becomes 919876543210; passing that result again returns it unchanged.
        if (digits.startsWith(cleanDial) && digits.length > cleanDial.length + 4) return digits
        if (digits.length in 7..15) return "$cleanDial$digits"
        return digits
    }
}
