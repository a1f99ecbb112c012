/*
 * Describes one country: its code, display name, flag, dial code, currency and allowed phone digit
 * range.
 */
package com.prileno.customer.data.model

data class CustomerCountry(
    val code: String,
    val name: String,
    val flag: String,
    val dialCode: String,
    val currencyCode: String,
    val currencySymbol: String,
    val phoneMinDigits: Int,
    val phoneMaxDigits: Int,
)
