/*
 * Renders the checkout's payment-method section inside a lazy list item, offering cash, optional
 * UPI and store-credit choices. Each option's wording depends on fulfillmentType: "pickup" gets
 * counter phrasing and any other value gets delivery phrasing. The selection lives in the shared
 * paymentMode state, which each option's click handler overwrites with "cash", "upi" or "khata".
 * The khata message and lock flag are only read here.
 */
package com.prileno.customer.ui.checkout

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.customer.ui.theme.EmeraldSuccess
import com.prileno.customer.ui.theme.RoseError
import com.prileno.customer.ui.theme.Slate100

/**
 * The MutableState holders come from the caller, so a pick written to paymentMode is visible to
 * it, and its changes recompose this section.
 */
class CheckoutPaymentItem(
    private val showUpiOption: Boolean,
    private val fulfillmentType: MutableState<String>,
    private val paymentMode: MutableState<String>,
    private val khataStatusMsg: MutableState<String?>,
    private val isKhataLocked: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.CheckoutPaymentItem() {
        Spacer(Modifier.height(24.dp))
        Text("Payment Method", color = Slate100, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))

        // Only the exact string "pickup" selects counter wording; an empty or unknown value falls
        // through to delivery text.
        val payTitle = if (fulfillmentType.value == "pickup") "Pay at Counter" else "Cash on Delivery"
        val paySubtitle = if (fulfillmentType.value == "pickup") "Pay in cash when you collect at the counter" else "Pay in cash when the order is delivered"
        PaymentOptionRow(payTitle, paySubtitle, Icons.Default.Payments, paymentMode.value == "cash") { paymentMode.value = "cash" }

        // Hiding UPI does not reset paymentMode, so a leftover "upi" value leaves no row shown as
        // chosen.
        if (showUpiOption) {
            Spacer(Modifier.height(8.dp))
            val upiTitle = if (fulfillmentType.value == "pickup") "UPI at counter" else "UPI on delivery"
            val upiSub = if (fulfillmentType.value == "pickup") "Pay via UPI when you collect — not before" else "Pay via UPI when the rider delivers — not before"
            PaymentOptionRow(upiTitle, upiSub, Icons.Default.QrCodeScanner, paymentMode.value == "upi") { paymentMode.value = "upi" }
        }

        Spacer(Modifier.height(8.dp))
        val khataSub = if (fulfillmentType.value == "pickup") "Charge your store ledger when you collect" else "Charge your store ledger when the order is delivered"
        PaymentOptionRow("Store credit (monthly ledger)", khataSub, Icons.Default.AccountBalanceWallet, paymentMode.value == "khata") { paymentMode.value = "khata" }
        // Copied to a local so the null check can smart-cast it for Text; a MutableState property
        // cannot be smart-cast.
        val currentKhataMsg = khataStatusMsg.value
        // The message appears only when khata is chosen and a message is set; for example, "cash"
        // hides it.
        if (paymentMode.value == "khata" && currentKhataMsg != null) {
            Spacer(Modifier.height(8.dp))
            // Shown in red while isKhataLocked is true, otherwise in green.
            Text(currentKhataMsg, color = if (isKhataLocked.value) RoseError else EmeraldSuccess, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
