/*
 * Builds the PIN setup section of the login form: a heading, a large read-out of the entered
 * digits, a PIN field and a confirm field. Both fields write into caller-owned MutableState
 * values, keeping only digits and at most four of them, so pasted text like "12a345" is stored as
 * "1234". Focusing either field calls ensurePinVisible with the same coroutine scope,
 * BringIntoViewRequester and ScrollState. The confirm field's hint and colour are recomputed on
 * each recomposition from both states, so editing the first PIN also updates the confirm feedback.
 */
package com.prileno.customer.ui.auth

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate300
import kotlinx.coroutines.CoroutineScope

/**
 * The ColumnScope receiver means this can only be called inside a Column. The caller keeps pin and
 * confirmPin and reads them back after editing.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.LoginPinFields(
    coroutineScope: CoroutineScope,
    pinBringIntoView: BringIntoViewRequester,
    scrollState: ScrollState,
    pin: MutableState<String>,
    confirmPin: MutableState<String>,
) {
    // 3. PIN Setup
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the lock icon as decorative, so accessibility
            // services read only the heading text next to it.
            Icon(Icons.Default.Lock, null, modifier = Modifier.size(16.dp), tint = emeraldSuccess)
            Spacer(Modifier.width(6.dp))
            Text("3. Set Your 4-Digit Security PIN:", color = emeraldSuccess, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }
        // This hint describes the Number keyboard type set on both fields below.
        Text(
            "A number keypad will open. Your PIN digits stay visible above the keyboard.",
            color = slate300,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 8.dp)
        )

        // The read-out spaces out whatever is entered: "12" becomes ['1','2'] and then "PIN: 1
        // 2". An empty PIN shows the fixed dot pattern instead. Because onValueChange caps the
        // value at four digits, this line never has more than four characters to show.
        val pinDigitsDisplay = if (pin.value.isEmpty()) "PIN: · · · ·"
        else "PIN: " + pin.value.toList().joinToString("  ")
        // The read-out stays amber until exactly four digits are stored, then turns green,
        // matching the PIN field's supporting text.
        Text(
            pinDigitsDisplay,
            color = if (pin.value.length == 4) emeraldSuccess else amberWarning,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
        )

        // PIN input
        OutlinedTextField(
            value = pin.value,
            onValueChange = {
                pin.value = it.filter { d -> d.isDigit() }.take(4)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp)
                .onFocusEvent { focusState ->
                    if (focusState.isFocused) {
                        // The confirm field passes the same requester and scroll state, so
                        // focusing either field targets the same requester.
                        ensurePinVisible(coroutineScope, pinBringIntoView, scrollState)
                    }
                },
            singleLine = true,
            label = { Text("Enter 4 Digits") },
            placeholder = { Text("· · · ·") },
            textStyle = LocalTextStyle.current.copy(
                color = slate100,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 6.sp
            ),
            supportingText = {
                Text(
                    if (pin.value.length == 4) "PIN set — confirm below"
                    else "${4 - pin.value.length} more digit(s) · keypad open",
                    color = if (pin.value.length == 4) emeraldSuccess else slate300,
                    fontSize = 10.sp
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = pinFieldColors()
        )

        // Confirm PIN input
        OutlinedTextField(
            value = confirmPin.value,
            onValueChange = {
                confirmPin.value = it.filter { d -> d.isDigit() }.take(4)
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusEvent { focusState ->
                    if (focusState.isFocused) {
                        // This is the same call as in the PIN field above.
                        ensurePinVisible(coroutineScope, pinBringIntoView, scrollState)
                    }
                },
            singleLine = true,
            label = { Text("Confirm Digits") },
            placeholder = { Text("· · · ·") },
            textStyle = LocalTextStyle.current.copy(
                color = slate100,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 6.sp
            ),
            supportingText = {
                val match = pin.value.length == 4 &&
                    pin.value == confirmPin.value
                Text(
                    when {
                        // The empty check must come before the length check, because an empty
                        // value also has a length under four and would otherwise show "4 more to
                        // confirm".
                        confirmPin.value.isEmpty() -> "Re-enter your 4 digits"
                        // For example, confirmPin "12" gives 4 - 2 = 2, shown as "2 more to
                        // confirm".
                        confirmPin.value.length < 4 -> "${4 - confirmPin.value.length} more to confirm"
                        // This branch is reached only once four confirm digits exist. A four-digit
                        // confirm entry against a shorter first PIN fails match and falls through
                        // to the mismatch message.
                        match -> "PIN confirmed"
                        else -> "PIN does not match above"
                    },
                    color = when {
                        // match needs all 4 digits, so equal partial entries such as "12" and "12"
                        // stay grey.
                        match -> emeraldSuccess
                        // Red is used only when all four confirm digits are entered and match is
                        // false. Shorter entries stay grey, whatever they contain.
                        confirmPin.value.length == 4 -> com.prileno.customer.ui.theme.redError
                        else -> slate300
                    },
                    fontSize = 10.sp
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = pinFieldColors()
        )
    }
}
