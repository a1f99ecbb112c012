package com.prileno.customer.ui.navigation

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** Route string constants. */
object AppRoutes {
    const val HOME = "home"
    /**
     * Placeholder order must match the segment order built by parchiMaker().
     */
    const val PARCHI_MAKER = "parchi_maker/{retailerId}/{storeName}/{category}"
    const val KHATA_HUB = "khata_hub"
    const val KHATA_PASSBOOK = "khata_passbook/{retailerId}/{storeName}"
    const val ORDER_TRACK = "order_track/{orderId}"
    const val LOGIN = "login"
    const val PIN_LOCK = "pin_lock"
    /** Checkout has no route arguments. */
    const val CHECKOUT = "checkout"

    fun parchiMaker(retailerId: Int, storeName: String, category: String): String {
        // URLEncoder turns "/" into %2F, so a store name or category containing a slash stays one
        // path segment. Navigation decodes the argument once (leaving "+") before the screen's
        // URLDecoder does, so each "%" is escaped once more.
        val encodedName     = URLEncoder.encode(storeName, StandardCharsets.UTF_8.toString()).replace("%", "%25")
        val encodedCategory = URLEncoder.encode(category, StandardCharsets.UTF_8.toString()).replace("%", "%25")
        return "parchi_maker/$retailerId/$encodedName/$encodedCategory"
    }

    /** Route into Order Tracking for [orderId]. */
    fun orderTrack(orderId: Int): String = "order_track/$orderId"

    /** Route into the passbook for a specific store. */
    fun khataPassbook(retailerId: Int, storeName: String): String {
        // Encoded for the same reason as parchiMaker(): one safe path segment.
        val encoded = URLEncoder.encode(storeName, StandardCharsets.UTF_8.toString()).replace("%", "%25")
        return "khata_passbook/$retailerId/$encoded"
    }
}
