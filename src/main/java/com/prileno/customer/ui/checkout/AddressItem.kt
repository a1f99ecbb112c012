/*
 * Renders the delivery address section of checkout: a bold heading, then a landmark field and an
 * address field. Both text values live in MutableState objects owned by the caller. Each keystroke
 * is written straight back, so any reader of those states sees the latest text.
 */
package com.prileno.customer.ui.checkout

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.prileno.customer.ui.theme.cardBorderDark
import com.prileno.customer.ui.theme.indigoLight
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate800

@Composable
internal fun LazyItemScope.AddressItem(landmarkText: MutableState<String>, addressText: MutableState<String>) {
    // The 20dp gap separates this section from the list content above it, and the heading then
    // gets 8dp before the first field.
    Spacer(modifier = Modifier.height(20.dp))
    Text(
        text = "Delivery Address & Landmark",
        color = slate100,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
    Spacer(modifier = Modifier.height(8.dp))
    // The landmark field is controlled: it shows landmarkText.value and onValueChange replaces it,
    // so if the caller resets the state the field shows the new value; singleLine keeps input on
    // one line.
    OutlinedTextField(
        value = landmarkText.value,
        onValueChange = { landmarkText.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Landmark") },
        placeholder = { Text("Nearby landmark") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = slate100,
            unfocusedTextColor = slate100,
            focusedContainerColor = slate800,
            unfocusedContainerColor = slate800,
            focusedBorderColor = indigoLight,
            unfocusedBorderColor = cardBorderDark,
            focusedLabelColor = indigoLight,
            unfocusedLabelColor = slate400
        )
    )
    Spacer(modifier = Modifier.height(10.dp))
    // The address field repeats the landmark field's styling exactly, so a color change must be
    // made in both color blocks; it reads and writes addressText the same way.
    OutlinedTextField(
        value = addressText.value,
        onValueChange = { addressText.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Address") },
        placeholder = { Text("House, street, area") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = slate100,
            unfocusedTextColor = slate100,
            focusedContainerColor = slate800,
            unfocusedContainerColor = slate800,
            focusedBorderColor = indigoLight,
            unfocusedBorderColor = cardBorderDark,
            focusedLabelColor = indigoLight,
            unfocusedLabelColor = slate400
        )
    )
}
