/*
 * Closed set of destinations an incoming link can resolve to; because it is sealed, a when over it
 * can be exhaustive.
 */
package com.prileno.customer.ui.navigation

sealed class DeepLinkTarget {
    object Billing : DeepLinkTarget()
    data class OrderTrack(val orderId: Int) : DeepLinkTarget()
    data class Store(val storeId: Int, val storeName: String, val category: String) : DeepLinkTarget()
    data class StoreWhatsApp(val uriString: String) : DeepLinkTarget()
}
