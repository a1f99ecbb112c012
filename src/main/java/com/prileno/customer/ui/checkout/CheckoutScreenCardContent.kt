/*
 * Draws the store header row of the checkout card: a tinted square holding a storefront icon, then
 * a column with the store name and a second line showing the retailer phone and the category. The
 * four constructor values flow straight into the text. The phone is formatted for display with the
 * resolved country code and is left out when it is missing or blank.
 */
package com.prileno.customer.ui.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.model.CustomerCountries
import com.prileno.customer.ui.theme.IndigoLight
import com.prileno.customer.ui.theme.IndigoPrimary
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate400

/**
 * Holds only display values, and nothing here changes them, so the row's output depends only on
 * these four values.
 */
class CheckoutScreenCardContent(
    private val storeName: String,
    private val retailerPhone: String?,
    private val resolvedCountryCode: String,
    private val category: String
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clipping comes before the background, so the 20 percent indigo fill follows the 10
            // dp rounded corners of the 40 dp tile, and the 22 dp icon sits centred inside it.
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(IndigoPrimary.copy(alpha = 0.20f)),
                contentAlignment = Alignment.Center
            ) {
                // A null content description marks the icon as decorative, so accessibility
                // services skip it and the store name text carries the meaning.
                Icon(Icons.Default.Storefront, contentDescription = null, modifier = Modifier.size(22.dp), tint = IndigoLight)
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives this column all the width left after the 40 dp tile and the 12 dp
            // spacer, so a long store name wraps instead of pushing out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Order For: $storeName", color = Slate100, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
                // isNullOrBlank filters out empty input and also smart-casts retailerPhone to
                // non-null for formatDisplayPhone. For example, a phone of three spaces shows only
                // "Category: Grocery", while a real number shows the formatted phone, a bullet,
                // then the category.
                Text(
                    text = if (!retailerPhone.isNullOrBlank()) {
                        "📱 ${CustomerCountries.formatDisplayPhone(retailerPhone, resolvedCountryCode)} • Category: $category"
                    } else {
                        "Category: $category"
                    },
                    color = Slate400, fontSize = 12.sp
                )
            }
        }
    }
}
