/*
 * Renders a dark card that sums up a customer's outstanding dues from a nullable overview
 * response. A header row shows a label and the active store count. Below it, the mixed-currency
 * flag picks one of two layouts: one row per currency, each with its own formatted total, or a
 * single large market-wide total. Amounts show amber when above zero and green otherwise. When the
 * response is null, the card still renders with zero stores and a zero total.
 */
package com.prileno.customer.ui.khata

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.customer.data.model.CustomerKhataOverviewResponse
import com.prileno.customer.ui.theme.AmberWarning
import com.prileno.customer.ui.theme.CardBorderDark
import com.prileno.customer.ui.theme.EmeraldSuccess
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate500
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.utils.CurrencyHelper

@Composable
internal fun CustomerKhataOverviewItem(data: CustomerKhataOverviewResponse?) {
    // The border uses the same 16dp rounded shape as the card, so the outline follows the rounded
    // corners instead of drawing square edges.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, CardBorderDark, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Slate900)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.CenterVertically
            ) {
                Text(
                    "Outstanding due",
                    color = Slate400,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                // The store count appears in both layouts; a null response shows "0 Active
                // Stores".
                Text(
                    "${data?.store_count ?: 0} Active Stores",
                    color = EmeraldSuccess,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(6.dp))
            // Comparing with true makes a null response or null flag count as false, so missing
            // data falls through to the single-total layout.
            if (data?.mixed_currency == true) {
                Text(
                    "Multiple currencies",
                    color = AmberWarning,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black
                )
                Spacer(Modifier.height(8.dp))
                // Each currency gets its own row and amounts are never added across currencies. A
                // null list renders no rows, leaving only the heading and the footnote.
                for (line in data?.dues_by_currency ?: emptyList()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        Arrangement.SpaceBetween,
                        Alignment.Top
                    ) {
                        Text(
                            "${line.currency_code} · ${line.store_count} store(s)",
                            color = Slate400,
                            fontSize = 12.sp
                        )
                        // The color depends on the total alone. For example, 250.0 shows amber,
                        // while 0.0 or any negative value shows green.
                        Text(
                            CurrencyHelper.format(line.total, line.currency_symbol),
                            color = if (line.total > 0) AmberWarning else EmeraldSuccess,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Text(
                    "Totals shown per currency — amounts are not mixed across currencies",
                    color = Slate500,
                    fontSize = 10.5.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            } else {
                // A null response gives 0.0, which shows as a green zero. The currency symbol may
                // be null and is passed to CurrencyHelper.format unchanged.
                val total = data?.total_market_due ?: 0.0
                Text(
                    CurrencyHelper.format(total, data?.currency_symbol),
                    color = if (total > 0.0) AmberWarning else EmeraldSuccess,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    "Zero-dispute ledger verified with delivery PINs",
                    color = Slate500,
                    fontSize = 10.5.sp
                )
            }
        }
    }
}
