/*
 * Reads the retailer id, store name and category from the route and URL-decodes the two text
 * arguments before showing the parchi maker. On proceed it copies the draft into
 * CheckoutStateHolder, saves it and opens checkout, where CheckoutComposable reads it back.
 */
package com.prileno.customer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prileno.customer.data.model.OrderItemRequest
import com.prileno.customer.ui.parchi.ParchiMakerScreen
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal class ParchiMakerComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Absent arguments default to 0 and an empty string.
        val rId = backStackEntry.arguments?.getInt("retailerId") ?: 0
        val eName = backStackEntry.arguments?.getString("storeName") ?: ""
        val eCat = backStackEntry.arguments?.getString("category") ?: ""
        // URLDecoder turns "+" into a space, so "Ram+Store" becomes "Ram Store". A malformed
        // escape throws, and the raw text is then shown instead.
        val sName = try {
            URLDecoder.decode(eName, StandardCharsets.UTF_8.toString())
        } catch (e: Exception) {
            eName
        }
        val cat = try {
            URLDecoder.decode(eCat, StandardCharsets.UTF_8.toString())
        } catch (e: Exception) {
            eCat
        }

        // These lambda parameters shadow the outer sName and cat, so the holder gets whatever the
        // screen passes, not the route values. save() runs before navigate so the draft is stored
        // first. navigate has no popUpTo, so back from checkout returns here.
        val onSave = remember(navController) {
            { rId: Int?, rPhone: String?, sName: String, cat: String, items: List<OrderItemRequest>, raw: String?, storeCountry: String? ->
                CheckoutStateHolder.retailerId = rId
                CheckoutStateHolder.retailerPhone = rPhone
                CheckoutStateHolder.storeName = sName
                CheckoutStateHolder.category = cat
                CheckoutStateHolder.items = items
                CheckoutStateHolder.rawText = raw
                CheckoutStateHolder.storeCountryCode = storeCountry
                CheckoutStateHolder.save()
                navController.navigate("checkout")
            }
        }
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        ParchiMakerScreen(
            retailerId = rId,
            storeName = sName,
            category = cat,
            onProceedToCheckout = onSave,
            onBack = onBack,
        )
    }
}
