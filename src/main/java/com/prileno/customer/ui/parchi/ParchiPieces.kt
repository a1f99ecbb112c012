/*
 * Small stateless pieces of the parchi maker: a text colour, price formatting, a voice-input
 * launcher, the quick-add list, parts of an item row and the checkout label. None of them keeps
 * state of its own. Edits leave through callbacks such as onUpdate (with a copied
 * ParchiDraftItem), onQuickAdd and onQuickRemove, or through the MutableState the caller passes
 * in. The item-row pieces are controlled: they show the item they are given, so a change appears
 * only after the caller stores the updated copy and recomposes.
 */
package com.prileno.customer.ui.parchi

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.ui.theme.EmeraldSuccess
import com.prileno.customer.ui.theme.IndigoLight
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate800
import java.util.Locale

/** Text colours of the parchi rows. */
object ParchiColors {
    /**
     * Used for the item-name placeholder.
     */
    val TextFaint = Color(0xFF94A3B8)
}

/** A quick-add price without needless decimals: 40.0 gives "40", 12.5 gives "12.50". */
fun formatQuickGroceryPrice(price: Double): String =
    if (price % 1.0 == 0.0) price.toLong().toString() else String.format(Locale.US, "%.2f", price)

/** Asks the platform's speech recognizer for a phrase; the launcher's callback adds it to the list. */
fun startVoiceInput(
    speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    target: Int = 0,
) {
    // Free-form model, the device's default locale and a prompt; the result comes back only
    // through the launcher's own callback.
    val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
        putExtra(RecognizerIntent.EXTRA_PROMPT, "Say your grocery items")
    }
    try {
        // Launching throws when no activity handles speech recognition, and the toast covers
        // that case.
        speechLauncher.launch(speechIntent)
    } catch (e: Exception) {
        // Short toast when launching throws.
        Toast.makeText(context, "Voice input not supported on this device", Toast.LENGTH_SHORT).show()
    }
}

/** "Repeat last parchi" and the customer's usual items, each row adding to or taking from the list. */
@Composable
fun ItemChipsSelector(
    currentCat: String,
    isWholesale: Boolean,
    addedDraftItems: List<ParchiDraftItem>,
    usualItems: List<QuickGroceryItem>,
    lastSlipCount: Int,
    onLoadSlip: (() -> Unit)?,
    onQuickAdd: (QuickGroceryItem) -> Unit,
    onQuickRemove: (QuickGroceryItem) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // A null callback hides the repeat chip; lastSlipCount only fills its label.
        if (onLoadSlip != null) {
            Text(
                "↻ Repeat last parchi ($lastSlipCount items)",
                color = EmeraldSuccess, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .background(Slate800, RoundedCornerShape(999.dp))
                    .clickable(onClick = onLoadSlip)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        // The heading and rows appear only when there are usual items; the label names the current
        // category either way.
        if (usualItems.isNotEmpty()) {
            Text(
                if (isWholesale) "Your usual stock · $currentCat" else "Your usual items · $currentCat",
                color = Slate400, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
            usualItems.forEach { item ->
                val match = addedDraftItems.firstOrNull { it.itemName.trim().equals(item.name.trim(), ignoreCase = true) }
                CategoryItemRow(item, match != null, match, onQuickAdd, onQuickRemove)
            }
        }
    }
}

/** The name field's frame: a placeholder while the name is empty. */
@Composable
fun parchiItemRowDecoration(item: ParchiDraftItem, isWholesale: Boolean, innerTextField: @Composable () -> Unit) {
    // The placeholder sits under the text in the same Box and shows only for an empty name, so a
    // single space already hides it.
    Box {
        if (item.itemName.isEmpty()) {
            Text(if (isWholesale) "Item name (bulk)" else "Item name", color = ParchiColors.TextFaint, fontSize = 15.sp)
        }
        // A decoration box must call innerTextField, or no editable text is drawn.
        innerTextField()
    }
}

/** The brand chip's text; a strict brand is marked as exact. */
@Composable
fun parchiItemRowBrandLabel(item: ParchiDraftItem) {
    Box(modifier = Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
        // A brand " Amul " marked strict reads "Amul · exact".
        Text(
            item.brand.trim() + if (item.isStrictBrand) " · exact" else "",
            color = IndigoLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** The open brand panel: the brand, whether only that brand will do, and Done. */
@Composable
fun parchiItemRowBrandPanel(item: ParchiDraftItem, onUpdate: (ParchiDraftItem) -> Unit, brandExpanded: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every keystroke sends a copy with the new brand. The field shows item.brand as passed
        // in, so typing appears only once the caller stores that copy.
        OutlinedTextField(
            value = item.brand,
            onValueChange = { onUpdate(item.copy(brand = it)) },
            label = { Text("Brand (optional)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The toggle updates the same way, through a copy passed to onUpdate.
            Switch(checked = item.isStrictBrand, onCheckedChange = { onUpdate(item.copy(isStrictBrand = it)) })
            // The weight pushes Done to the row's end; the leading spaces separate the label from
            // the switch.
            Text("  Only this brand", color = Slate100, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // Done only collapses the panel, since the brand and the toggle were already sent on
            // each change.
            TextButton(onClick = { brandExpanded.value = false }) { Text("Done", color = EmeraldSuccess) }
        }
    }
}

/** The checkout button's text: send once a store is chosen, else choose one. */
@Composable
fun RowScope.ParchiMakerButtonLabel(retailerId: Int) {
    // Any id above zero counts as a chosen store; zero or below asks for one.
    Text(if (retailerId > 0) "Send Grocery List" else "Select a Store", fontWeight = FontWeight.Bold, fontSize = 14.sp)
}
