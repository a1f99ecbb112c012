/*
 * Draws a phone-and-PIN login form and a three-step registration form in Jetpack Compose, and
 * sends valid input to submitLogin or submitRegistration. The class keeps no state of its own.
 * Every field value, menu flag, step index, error message and loading flag lives in a MutableState
 * that the caller passes in, and the UI reads and writes those holders directly. invoke reads
 * isRegisterMode and registerStep on each recomposition to choose which fields and buttons to
 * show. A button press validates the current input, writes a message to errorText on failure, and
 * otherwise advances the step or launches a submit call on the supplied coroutine scope. The
 * displayed country and its digit limits come from the fixed country argument; picking a country
 * only writes selectedCountryCode and clears phone.
 */
package com.prileno.customer.ui.auth

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.model.CustomerCountries
import com.prileno.customer.data.model.CustomerCountry
import com.prileno.customer.ui.theme.CardBorderDark
import com.prileno.customer.ui.theme.Emerald500
import com.prileno.customer.ui.theme.EmeraldPrimary
import com.prileno.customer.ui.theme.EmeraldSuccess
import com.prileno.customer.ui.theme.OnMint
import com.prileno.customer.ui.theme.RoseError
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate200
import com.prileno.customer.ui.theme.Slate300
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate700
import com.prileno.customer.ui.theme.Slate800
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the references the form needs: a fixed country, scrolling and focus helpers, a
 * SessionManager, a success callback and many shared MutableState holders. Because the holders are
 * passed by reference, writes made here are seen by the caller, and the caller's writes are seen
 * here. registerStep is used as 0, 1 or 2 for the three registration steps. errorText is null when
 * no message should be shown. isLoading disables the action buttons while a submit is running.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class LoginScreenContent(
    private val country: CustomerCountry,
    private val pinBringIntoView: BringIntoViewRequester,
    private val coroutineScope: CoroutineScope,
    private val scrollState: ScrollState,
    private val sessionManager: SessionManager,
    private val onAuthSuccess: () -> Unit,
    private val isRegisterMode: MutableState<Boolean>,
    private val registerStep: MutableState<Int>,
    private val countryMenuExpanded: MutableState<Boolean>,
    private val selectedCountryCode: MutableState<String>,
    private val phone: MutableState<String>,
    private val name: MutableState<String>,
    private val address: MutableState<String>,
    private val landmark: MutableState<String>,
    private val showPoolList: MutableState<Boolean>,
    private val questionPool: List<String>,
    private val q1Expanded: MutableState<Boolean>,
    private val q1: MutableState<String>,
    private val a1: MutableState<String>,
    private val q2Expanded: MutableState<Boolean>,
    private val q2: MutableState<String>,
    private val a2: MutableState<String>,
    private val q3Expanded: MutableState<Boolean>,
    private val q3: MutableState<String>,
    private val a3: MutableState<String>,
    private val pin: MutableState<String>,
    private val confirmPin: MutableState<String>,
    private val showResetPinDialog: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val selectedRole: MutableState<String>,
    private val recoveryKeySavedAck: MutableState<Boolean>,
    private val newlyCreatedRecoveryCode: MutableState<String?>
) {
    // Emits the whole form into the current composition and recomposes whenever any MutableState
    // it reads changes. The experimental opt-ins cover ExposedDropdownMenuBox, menuAnchor and the
    // bringIntoViewRequester modifier used below.
    @OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            // One vertical column holds every section, from top to bottom: step header, country
            // picker, mode-specific fields, error text, action buttons and mode toggle.
            Column(
                modifier = Modifier
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The progress header appears only in register mode and is driven entirely by
                // registerStep.
                if (isRegisterMode.value) {
                    // Step indicator: 3 steps
                    val s = registerStep.value
                    // Draws three equal-weight bars with 6dp gaps between them.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each bar whose index is at or below the current step turns green. For
                        // example, step 1 colours bars 0 and 1 green and leaves bar 2 grey.
                        for (i in 0 until 3) {
                            // weight(1f) splits the row width equally, so all three bars match in
                            // width on any screen size.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(if (i <= s) EmeraldSuccess else Slate700)
                            )
                        }
                    }
                    // Any step value other than 0 or 1 falls through to the PIN label, so step 2
                    // is handled by the else branch.
                    val stepLabel = when (s) {
                        0 -> "Basic Details"
                        1 -> "Security Questions"
                        else -> "PIN & Recovery"
                    }
                    // The displayed number is one-based. For example, registerStep 1 shows "Step 2
                    // of 3: Security Questions".
                    Text(
                        text = "Step ${s + 1} of 3: $stepLabel",
                        modifier = Modifier.padding(bottom = 10.dp),
                        color = Slate300, fontSize = 11.5.sp, fontWeight = FontWeight.Bold
                    )
                }

                // Country / Region selector
                if (!isRegisterMode.value || registerStep.value == 0) {
                    // The country picker appears in login mode and on registration step 0 only, so
                    // the country cannot change during the question and PIN steps.
                    Text(
                        text = "Country / Region",
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = Slate300,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The Box anchors the DropdownMenu below to the country surface, so the menu
                    // opens at that position.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Tapping anywhere on the surface sets countryMenuExpanded, and the
                        // DropdownMenu below observes that flag to open.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { countryMenuExpanded.value = true },
                            shape = RoundedCornerShape(10.dp),
                            color = Slate800,
                            border = androidx.compose.foundation.BorderStroke(1.dp, CardBorderDark)
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // Left side shows the current country's flag and name. The dial
                                // code is pushed to the right edge by SpaceBetween.
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(text = country.flag, fontSize = 20.sp)
                                    Spacer(Modifier.width(10.dp))
                                    Text(
                                        text = country.name,
                                        color = Slate100,
                                        fontSize = 13.5.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                                Text(
                                    text = country.dialCode,
                                    color = EmeraldSuccess,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Black
                                )
                            }
                        }
                        // The menu is visible while countryMenuExpanded is true. Tapping outside
                        // runs onDismissRequest, which sets the flag back to false.
                        DropdownMenu(
                            expanded = countryMenuExpanded.value,
                            onDismissRequest = { countryMenuExpanded.value = false },
                            modifier = Modifier.fillMaxWidth(0.85f).background(Slate900)
                        ) {
                            // Lists every entry of CustomerCountries.ALL. Choosing one stores its
                            // code, empties the phone field because each country has its own digit
                            // limits, and closes the menu.
                            CustomerCountries.ALL.forEach { c ->
                                DropdownMenuItem(
                                    text = {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(text = c.flag, fontSize = 16.sp)
                                            Spacer(Modifier.width(8.dp))
                                            Text(
                                                text = "${c.name} (${c.dialCode})",
                                                color = Slate100,
                                                fontSize = 12.5.sp,
                                                fontWeight = FontWeight.SemiBold
                                            )
                                        }
                                    },
                                    onClick = {
                                        selectedCountryCode.value = c.code
                                        phone.value = ""
                                        countryMenuExpanded.value = false
                                    }
                                )
                            }
                        }
                    }
                }

                // Register mode fields
                if (isRegisterMode.value) {
                    // Step 0 collects name, phone, address and landmark. Only name, phone and
                    // landmark are checked when Next is pressed.
                    if (registerStep.value == 0) {
                        Text("1. Basic Details:", modifier = Modifier.padding(bottom = 8.dp), color = Slate300, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        OutlinedTextField(
                            value = name.value, onValueChange = { name.value = it },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            label = { Text("Full Name") }, singleLine = true
                        )
                        // The handler is keyed on country, so it is rebuilt when the country
                        // changes and always checks the current maximum. Non-digits are stripped
                        // first. With a maximum of 10, typing "98765-43210" stores "9876543210".
                        // An eleventh digit makes the length exceed the maximum, so the edit is
                        // dropped and the previous value stays.
                        val onPhoneChange: (String) -> Unit = remember(country) {
                            { next: String ->
                                val digits = next.filter { it.isDigit() }
                                if (digits.length <= country.phoneMaxDigits) phone.value = digits
                            }
                        }
                        // The label shows the allowed length. With min 9 and max 10 it reads
                        // "(9–10 digits)". With min and max both 10 it reads "(10 digits)". The
                        // dial code is shown as a leading label and is not part of the stored
                        // value.
                        OutlinedTextField(
                            value = phone.value, onValueChange = onPhoneChange,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            label = {
                                Text(
                                    text = "Phone / Mobile Number" + if (country.phoneMinDigits != country.phoneMaxDigits) "  (${country.phoneMinDigits}–${country.phoneMaxDigits} digits)" else "  (${country.phoneMinDigits} digits)",
                                    color = Slate400, fontSize = 11.sp
                                )
                            },
                            leadingIcon = { Text(country.dialCode, color = Slate400, fontSize = 11.5.sp, modifier = Modifier.padding(start = 12.dp)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true,
                            colors = pinFieldColors()
                        )
                        // The address is stored as typed and is not validated on any step.
                        OutlinedTextField(
                            value = address.value, onValueChange = { address.value = it },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            label = { Text("Full Address") }, singleLine = true
                        )
                        // The landmark must be non-blank before step 0 can advance, and it is
                        // checked again on final submit.
                        OutlinedTextField(
                            value = landmark.value, onValueChange = { landmark.value = it },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                            label = { Text("Nearby Landmark (Required)") }, singleLine = true
                        )
                    }

                    // Step 1 lets the user pick or type three security questions and enter an
                    // answer for each.
                    if (registerStep.value == 1) {
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Slate800)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                // The whole header row is clickable and opens the bulk-select list
                                // of pooled questions.
                                Row(
                                    modifier = Modifier.fillMaxWidth().clickable { showPoolList.value = true }.padding(vertical = 2.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("Set security questions:", color = Slate200, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    Text("Bulk Select", color = EmeraldSuccess, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.border(1.dp, EmeraldSuccess, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp))
                                }

                                // The bulk list is shown while showPoolList is true and is closed
                                // by dismissing it or by choosing any "+" button.
                                DropdownMenu(expanded = showPoolList.value, onDismissRequest = { showPoolList.value = false }, modifier = Modifier.fillMaxWidth(0.85f).background(Slate900)) {
                                    Divider(color = Slate700)
                                    // The pool index decides which question slot a choice fills,
                                    // using index % 3. Indices 0, 3 and 6 go to Question 1,
                                    // indices 1 and 4 to Question 2, and indices 2 and 5 to
                                    // Question 3. For example, tapping "+" on the item at index 4
                                    // sets q2.
                                    questionPool.forEachIndexed { index, question ->
                                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                                            Text(text = "• $question", color = Slate100, fontSize = 11.sp, modifier = Modifier.weight(1f))
                                            Spacer(modifier = Modifier.width(8.dp))
                                            // Each "+" writes one slot and closes the whole list,
                                            // so filling several slots means reopening the list
                                            // for each one.
                                            Button(onClick = { when (index % 3) { 0 -> q1.value = question; 1 -> q2.value = question; else -> q3.value = question }; showPoolList.value = false }, modifier = Modifier.height(24.dp), contentPadding = PaddingValues(horizontal = 4.dp), colors = ButtonDefaults.buttonColors(containerColor = Slate700)) { Text("+", color = EmeraldSuccess, fontSize = 10.sp) }
                                        }
                                    }
                                }

                                // Question 1 uses an exposed dropdown whose text field stays
                                // editable, so the user can pick from the pool or type a custom
                                // question.
                                Column(modifier = Modifier.padding(bottom = 8.dp).then(Modifier)) {
                                    // Each expand request flips q1Expanded, so tapping the anchor
                                    // field opens the menu or closes it.
                                    ExposedDropdownMenuBox(expanded = q1Expanded.value, onExpandedChange = { q1Expanded.value = !q1Expanded.value }) {
                                        // menuAnchor ties the field to the exposed menu so the
                                        // menu is positioned and sized against this field.
                                        OutlinedTextField(value = q1.value, onValueChange = { q1.value = it }, label = { Text("Question 1:") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = q1Expanded.value) }, modifier = Modifier.fillMaxWidth().menuAnchor(), colors = pinFieldColors())
                                        ExposedDropdownMenu(expanded = q1Expanded.value, onDismissRequest = { q1Expanded.value = false }, modifier = Modifier.background(Slate900).fillMaxWidth(0.85f)) {
                                            // Picking a pooled question overwrites whatever was
                                            // typed into q1 and closes the menu.
                                            questionPool.forEach { question -> DropdownMenuItem(text = { Text(question, color = Slate100, fontSize = 11.5.sp) }, onClick = { q1.value = question; q1Expanded.value = false }) }
                                        }
                                    }
                                    // The answer text is stored as entered. The Next check only
                                    // requires that it is not blank.
                                    OutlinedTextField(value = a1.value, onValueChange = { a1.value = it }, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), label = { Text("Answer 1:") }, singleLine = true, colors = pinFieldColors())
                                }

                                // Question 2 works the same way as Question 1, but reads and
                                // writes its own q2, q2Expanded and a2 holders.
                                Column(modifier = Modifier.padding(bottom = 8.dp).then(Modifier)) {
                                    ExposedDropdownMenuBox(expanded = q2Expanded.value, onExpandedChange = { q2Expanded.value = !q2Expanded.value }) {
                                        OutlinedTextField(value = q2.value, onValueChange = { q2.value = it }, label = { Text("Question 2:") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = q2Expanded.value) }, modifier = Modifier.fillMaxWidth().menuAnchor(), colors = pinFieldColors())
                                        ExposedDropdownMenu(expanded = q2Expanded.value, onDismissRequest = { q2Expanded.value = false }, modifier = Modifier.background(Slate900).fillMaxWidth(0.85f)) {
                                            questionPool.forEach { question -> DropdownMenuItem(text = { Text(question, color = Slate100, fontSize = 11.5.sp) }, onClick = { q2.value = question; q2Expanded.value = false }) }
                                        }
                                    }
                                    OutlinedTextField(value = a2.value, onValueChange = { a2.value = it }, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), label = { Text("Answer 2:") }, singleLine = true, colors = pinFieldColors())
                                }

                                // Question 3 works the same way, with q3, q3Expanded and a3, and a
                                // smaller bottom gap because it is the last block in the card.
                                Column(modifier = Modifier.padding(bottom = 4.dp).then(Modifier)) {
                                    ExposedDropdownMenuBox(expanded = q3Expanded.value, onExpandedChange = { q3Expanded.value = !q3Expanded.value }) {
                                        OutlinedTextField(value = q3.value, onValueChange = { q3.value = it }, label = { Text("Question 3:") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = q3Expanded.value) }, modifier = Modifier.fillMaxWidth().menuAnchor(), colors = pinFieldColors())
                                        ExposedDropdownMenu(expanded = q3Expanded.value, onDismissRequest = { q3Expanded.value = false }, modifier = Modifier.background(Slate900).fillMaxWidth(0.85f)) {
                                            questionPool.forEach { question -> DropdownMenuItem(text = { Text(question, color = Slate100, fontSize = 11.5.sp) }, onClick = { q3.value = question; q3Expanded.value = false }) }
                                        }
                                    }
                                    OutlinedTextField(value = a3.value, onValueChange = { a3.value = it }, modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp), label = { Text("Answer 3:") }, singleLine = true, colors = pinFieldColors())
                                }
                            }
                        }
                    }

                    // Step 2 asks for the PIN and a confirmation. The card carries
                    // pinBringIntoView so that focusing either field can request the card be
                    // scrolled into view.
                    if (registerStep.value == 2) {
                        // 4-Digit PIN input + PIN help text
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).border(1.dp, EmeraldSuccess.copy(alpha = 0.35f), RoundedCornerShape(12.dp)).bringIntoViewRequester(pinBringIntoView),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Slate800)
                        ) {
                            // Holds the step title, a short help line and the two PIN fields.
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text("Step 3: Create PIN & Save Recovery Key", color = EmeraldSuccess, fontSize = 12.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(bottom = 4.dp))
                                Text("A 4-digit PIN allows quick PIN-based logins.", color = Slate400, fontSize = 10.sp, lineHeight = 13.sp, modifier = Modifier.padding(bottom = 8.dp))

                                // Strips non-digits and keeps at most the first four digits. For
                                // example, pasting "12a3456" stores "1234".
                                val onPinChange: (String) -> Unit = remember { { next: String -> pin.value = next.filter { it.isDigit() }.take(4) } }
                                // When the field gains focus, ensurePinVisible is called with the
                                // shared scope, the requester and the scroll state, so that the
                                // card can be scrolled above the soft keyboard.
                                OutlinedTextField(
                                    value = pin.value, onValueChange = onPinChange,
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                                        .onFocusEvent { if (it.isFocused) ensurePinVisible(coroutineScope, pinBringIntoView, scrollState) },
                                    label = { Text("Create 4-Digit PIN", color = Slate400, fontSize = 11.sp) },
                                    textStyle = LocalTextStyle.current.copy(color = Slate100, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 10.sp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = pinFieldColors()
                                )
                                // The confirmation uses the same digit filter and four-digit cap.
                                // Whether it matches the PIN is checked only when Create Account
                                // is pressed.
                                val onConfirmPinChange: (String) -> Unit = remember { { next: String -> confirmPin.value = next.filter { it.isDigit() }.take(4) } }
                                OutlinedTextField(
                                    value = confirmPin.value, onValueChange = onConfirmPinChange,
                                    modifier = Modifier.fillMaxWidth()
                                        .onFocusEvent { if (it.isFocused) ensurePinVisible(coroutineScope, pinBringIntoView, scrollState) },
                                    label = { Text("Confirm 4-Digit PIN", color = Slate400, fontSize = 11.sp) },
                                    textStyle = LocalTextStyle.current.copy(color = Slate100, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 10.sp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = pinFieldColors()
                                )
                            }
                        }
                    }
                } else {
                    // Standard phone entry for Login mode
                    val onPinChange: (String) -> Unit = remember(country) {
                        { next: String ->
                            val digits = next.filter { it.isDigit() }
                            // The login phone field uses the same rule as registration: keep
                            // digits only, and reject an edit that would exceed the country
                            // maximum.
                            if (digits.length <= country.phoneMaxDigits) phone.value = digits
                        }
                    }
                    // The login phone field is built like the registration one, with the same
                    // dial-code prefix and digit-range label.
                    OutlinedTextField(
                        value = phone.value, onValueChange = onPinChange,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        label = {
                            Text(
                                text = "Phone / Mobile Number" + if (country.phoneMinDigits != country.phoneMaxDigits) "  (${country.phoneMinDigits}–${country.phoneMaxDigits} digits)" else "  (${country.phoneMinDigits} digits)",
                                color = Slate400, fontSize = 11.sp
                            )
                        },
                        leadingIcon = { Text(country.dialCode, color = Slate400, fontSize = 11.5.sp, modifier = Modifier.padding(start = 12.dp)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                        colors = pinFieldColors()
                    )
                    // The login PIN is filtered to digits and capped at four characters, so its
                    // length can never go above 4.
                    val onPinValueChange: (String) -> Unit = remember { { next: String -> pin.value = next.filter { it.isDigit() }.take(4) } }
                    // In login mode the bring-into-view requester is attached to the PIN field
                    // itself instead of a card. Focusing the field calls ensurePinVisible in the
                    // same way as in registration.
                    OutlinedTextField(
                        value = pin.value, onValueChange = onPinValueChange,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)
                            .bringIntoViewRequester(pinBringIntoView)
                            .onFocusEvent { if (it.isFocused) ensurePinVisible(coroutineScope, pinBringIntoView, scrollState) },
                        label = { Text("4-Digit PIN", color = Slate400) },
                        placeholder = { Text("••••", color = Slate400) },
                        supportingText = { Text("${pin.value.length}/4", color = Slate400, fontSize = 10.sp) },
                        textStyle = LocalTextStyle.current.copy(color = Slate100, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        colors = pinFieldColors()
                    )
                    // The row right-aligns a single link under the PIN field.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Tapping the link only sets showResetPinDialog to true. Any dialog that
                        // reacts to that flag is drawn outside this composable.
                        TextButton(
                            onClick = { showResetPinDialog.value = true },
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
                        ) { Text("Forgot PIN?", color = EmeraldSuccess, fontSize = 11.5.sp, fontWeight = FontWeight.Bold) }
                    }
                }

                // Error message display
                if (errorText.value != null) {
                    // Shows the message written by the most recent failed validation or submit.
                    // The Back button, the mode toggle and a successful Next reset errorText to
                    // null, which hides this text.
                    Text(
                        text = errorText.value!!,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = RoseError,
                        fontSize = 11.5.sp
                    )
                }

                // Buttons
                if (isRegisterMode.value) {
                    // Register mode shows Back and Next side by side. Each takes equal weight, so
                    // Next fills the full width on step 0, where Back is absent.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Back clears the error and steps back one. It is hidden on step 0, so
                        // registerStep never drops below 0.
                        if (registerStep.value > 0) {
                            OutlinedButton(
                                onClick = { errorText.value = null; registerStep.value = registerStep.value - 1 },
                                modifier = Modifier.weight(1f).height(48.dp),
                                enabled = !isLoading.value,
                                shape = RoundedCornerShape(12.dp)
                            ) { Text("Back", fontWeight = FontWeight.ExtraBold) }
                        }

                        // The primary button validates only the current step's fields. It moves to
                        // the next step or, on step 2, starts the registration submit.
                        Button(
                            onClick = onClick@{
                                // The labelled lambda lets each failed check write errorText and
                                // leave early with return@onClick, without changing the step.
                                when (registerStep.value) {
                                    0 -> {
                                        // Checks stop at the first failure, so only one message is
                                        // shown at a time: name first, then phone, then landmark.
                                        if (name.value.isBlank()) { errorText.value = "Please enter your full name."; return@onClick }
                                        // The phone length must lie within the country's range.
                                        // With min 9 and max 10, lengths 9 and 10 pass and 8
                                        // fails. The upper bound is already enforced while typing.
                                        if (phone.value.length < country.phoneMinDigits || phone.value.length > country.phoneMaxDigits) {
                                            // The message repeats the allowed range in the same
                                            // form as the field label: "9–10" when the limits
                                            // differ, or a single number when they are equal.
                                            errorText.value = "Please enter a valid phone (${country.phoneMinDigits}${if (country.phoneMinDigits != country.phoneMaxDigits) "–${country.phoneMaxDigits}" else ""} digits)."; return@onClick
                                        }
                                        if (landmark.value.isBlank()) { errorText.value = "Please enter a nearby landmark."; return@onClick }
                                        // A passing step clears any old error before moving to
                                        // step 1, so a stale message does not carry over.
                                        errorText.value = null; registerStep.value = 1
                                    }
                                    1 -> {
                                        // All three answers must be non-blank before step 2 is
                                        // reached. The question texts themselves are not checked
                                        // here.
                                        if (a1.value.isBlank() || a2.value.isBlank() || a3.value.isBlank()) { errorText.value = "Please provide answers to all 3 security questions."; return@onClick }
                                        errorText.value = null; registerStep.value = 2
                                    }
                                    else -> {
                                        // The final step checks the phone again, because Back lets
                                        // the user return to step 0 and edit it after it was
                                        // validated. It also requires exactly four PIN digits.
                                        if (phone.value.length < country.phoneMinDigits || phone.value.length > country.phoneMaxDigits || pin.value.length != 4) {
                                            errorText.value = "Please enter a valid phone (${country.phoneMinDigits}${if (country.phoneMinDigits != country.phoneMaxDigits) "–${country.phoneMaxDigits}" else ""} digits) and 4-digit PIN."; return@onClick
                                        }
                                        // Name, landmark and all three answers are checked again
                                        // for the same reason: earlier steps can be revisited and
                                        // changed before submit.
                                        if (name.value.isBlank() || landmark.value.isBlank() || a1.value.isBlank() || a2.value.isBlank() || a3.value.isBlank()) {
                                            errorText.value = "Please fill all fields and provide answers to all 3 questions."; return@onClick
                                        }
                                        // The confirmation must equal the PIN exactly. Both fields
                                        // are limited to four digits, so a shorter confirmation
                                        // fails here.
                                        if (pin.value != confirmPin.value) { errorText.value = "The two PINs entered do not match."; return@onClick }
                                        // Submission runs in a coroutine on the supplied scope.
                                        // submitRegistration receives the state holders it needs,
                                        // including isLoading and errorText, so it can report
                                        // progress and failure back into this UI.
                                        coroutineScope.launch {
                                            submitRegistration(
                                                sessionManager, country, focusManager,
                                                keyboardController, context, onAuthSuccess, isLoading, errorText, address, landmark,
                                                phone, name, selectedRole, pin, q1, a1, q2, a2, q3, a3,
                                                recoveryKeySavedAck, newlyCreatedRecoveryCode
                                            )
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = !isLoading.value,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = EmeraldPrimary, contentColor = OnMint)
                        ) {
                            // The spinner and "Submitting..." appear only when loading on the last
                            // step. Otherwise the label is "Create Account" on step 2 and "Next"
                            // on steps 0 and 1.
                            if (isLoading.value && registerStep.value == 2) {
                                CircularProgressIndicator(modifier = Modifier.width(18.dp).height(18.dp), strokeWidth = 2.dp, color = OnMint)
                                Spacer(modifier = Modifier.width(6.dp)); Text("Submitting...", fontWeight = FontWeight.Black, fontSize = 13.sp)
                            } else { Text(if (registerStep.value == 2) "Create Account" else "Next", fontWeight = FontWeight.Black, fontSize = 13.sp) }
                        }
                    }
                } else {
                    // The login button needs a phone length inside the country range and exactly
                    // four PIN digits before it calls submitLogin.
                    Button(
                        onClick = {
                            if (phone.value.length < country.phoneMinDigits || phone.value.length > country.phoneMaxDigits || pin.value.length != 4) {
                                // return@Button leaves the click lambda passed to Button after the
                                // error is written, so no login coroutine is launched.
                                errorText.value = "Please enter a valid phone (${country.phoneMinDigits}${if (country.phoneMinDigits != country.phoneMaxDigits) "–${country.phoneMaxDigits}" else ""} digits) and 4-digit PIN."; return@Button
                            }
                            coroutineScope.launch {
                                // submitLogin gets the session manager, country, success callback,
                                // the loading and error holders, and the phone and PIN values.
                                submitLogin(
                                    sessionManager, country, onAuthSuccess, isLoading, errorText,
                                    phone, pin
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = !isLoading.value,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = EmeraldPrimary, contentColor = OnMint)
                    ) {
                        // The button content switches to a spinner while isLoading is true. The
                        // button is also disabled at that time, which blocks repeated taps.
                        if (isLoading.value) {
                            CircularProgressIndicator(modifier = Modifier.width(18.dp).height(18.dp), strokeWidth = 2.dp, color = OnMint)
                            Spacer(modifier = Modifier.width(6.dp)); Text("Logging In...", fontWeight = FontWeight.Black, fontSize = 13.sp)
                        } else { Text("Log In Securely", fontWeight = FontWeight.Black, fontSize = 13.sp) }
                    }
                }

                // Below the spacer, the mode toggle flips isRegisterMode, resets registerStep to 0
                // so registration always starts at Basic Details, and clears any error. Values
                // already typed into the fields are kept.
                Spacer(modifier = Modifier.height(10.dp))

                // Mode toggle
                TextButton(
                    onClick = { isRegisterMode.value = !isRegisterMode.value; registerStep.value = 0; errorText.value = null },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The prompt and the action text are built from the current mode. Only the
                    // action part is given the bold accent style.
                    Text(
                        text = buildAnnotatedString {
                            // In register mode the prompt offers to go back to login. In login
                            // mode it offers to start registration.
                            append(if (isRegisterMode.value) "Already a customer? " else "New to SlipBook? ")
                            // withStyle applies the accent colour and Black weight only to the
                            // text appended inside its block.
                            withStyle(SpanStyle(color = Emerald500, fontWeight = FontWeight.Black)) {
                                append(if (isRegisterMode.value) "Login Now" else "Register Account")
                            }
                        },
                        color = Slate200, fontSize = 12.5.sp
                    )
                }
            }
    }
}
