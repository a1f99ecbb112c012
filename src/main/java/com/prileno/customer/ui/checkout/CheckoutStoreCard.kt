/*
 * Wraps the checkout store details in a full-width dark card with a 16dp rounded outline, and
 * passes the store name, optional retailer phone, country code and category through unchanged.
 */
package com.prileno.customer.ui.checkout

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.ui.theme.slate900

@Composable
internal fun LazyItemScope.CheckoutStoreCardItem(
    storeName: String,
    retailerPhone: String?,
    resolvedCountryCode: String,
    category: String
) {
    Spacer(
        modifier = Modifier.height(16.dp)
    )
    // The border and the card use the same 16dp rounded shape, so the outline follows the card's
    // corners.
    Card(
        modifier = Modifier
        .fillMaxWidth()
        .border(1.dp, cardBorderDark, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = slate900)
    ) {
        // CheckoutScreenCardContent returns a value that is invoked with this, the Card's column
        // scope, so what it produces is laid out inside the card.
        CheckoutScreenCardContent(
            storeName,
            retailerPhone,
            resolvedCountryCode,
            category
        )(this)
    }
}
