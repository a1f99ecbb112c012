/*
 * Renders the security-question part of a form as a Compose column: a header with a toggle that
 * shows or hides the whole question pool, a hint line, and then three identical slots, each a
 * dropdown picker followed by an answer field. All state lives in MutableState holders passed in
 * by the caller. The composable only reads them to draw and writes them from click and text
 * callbacks, so every change triggers recomposition and the caller sees selections and answers
 * directly. Each slot has its own expanded flag, so opening one menu leaves the others untouched.
 */
package com.prileno.customer.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import com.prileno.customer.ui.theme.indigoLight
import com.prileno.customer.ui.theme.slate300
import com.prileno.customer.ui.theme.slate400
import com.prileno.customer.ui.theme.slate500
import com.prileno.customer.ui.theme.slate800
import com.prileno.customer.ui.theme.slate900

/**
 * Bundles the eleven constructor values the column needs, so the composable body takes no
 * parameters. Each qN holds the chosen question, or null when none is chosen; aN holds the typed
 * answer; qNExpanded says whether slot N's dropdown is open. questionPool feeds both the bulleted
 * list and every dropdown's items, in list order. The class is private, so it can only be built
 * within this file.
 */
private class SecurityPoolColumn(
    private val showPoolList: MutableState<Boolean>,
    private val questionPool: List<String>,
    private val q1Expanded: MutableState<Boolean>,
    private val q1: MutableState<String?>,
    private val a1: MutableState<String>,
    private val q2Expanded: MutableState<Boolean>,
    private val q2: MutableState<String?>,
    private val a2: MutableState<String>,
    private val q3Expanded: MutableState<Boolean>,
    private val q3: MutableState<String?>,
    private val a3: MutableState<String>,
) {
    /**
     * Declared as a member extension on ColumnScope, so it can only be called where a ColumnScope
     * receiver is in scope, such as inside a Column's content lambda. The class instance supplies
     * the state, and the content is laid out in its own inner Column with 12 dp padding on every
     * side.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(12.dp)
        ) {
            // SpaceBetween with fillMaxWidth pushes the icon-and-title group to the start and the
            // pool toggle to the end of the row.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Security, null, Modifier.size(16.dp), tint = indigoLight)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "2. Security Questions Pool:",
                        color = indigoLight,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Flips showPoolList. When it is false, the label reads Show Pool and the card
                // below is absent; one click sets it to true, adds the card and changes the label
                // to Hide Pool. Zero vertical content padding keeps the button tight around its 11
                // sp label.
                TextButton(
                    onClick = { showPoolList.value = !showPoolList.value },
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    Text(
                        if (showPoolList.value) "Hide Pool" else "Show Pool",
                        color = indigoLight,
                        fontSize = 11.sp
                    )
                }
            }
            Text(
                "Choose any 3 questions and provide answers. You can reset your PIN anytime with any 2 correct answers:",
                color = slate300,
                fontSize = 11.sp,
                lineHeight = 15.sp,
                modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
            )
            // The pool card is composed only while showPoolList is true, so hiding it removes it
            // from layout rather than just making it invisible. With an empty questionPool the
            // card still appears but holds no lines.
            if (showPoolList.value) {
                Card(
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = slate900),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                ) {
                    Column(modifier = Modifier.padding(8.dp)) {
                        for (q in questionPool) {
                            Text("• $q", color = Color.LightGray, fontSize = 10.sp, lineHeight = 13.sp)
                        }
                    }
                }
            }
            // Slot 1. The Box holds both the picker Surface and the DropdownMenu, so the menu is
            // positioned against that box and pops up at the picker.
            Text("Select Question 1:", color = slate400, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Box(Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)) {
                // The whole Surface is the tap target. A click only sets q1Expanded to true, and
                // the menu below reads that flag as its expanded state.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = slate900,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { q1Expanded.value = true }
                ) {
                    // While q1 is null, the placeholder Select a question... is shown dimmed in
                    // slate500. Once a question is picked, that question's text replaces it in the
                    // lighter slate300.
                    Text(
                        text = q1.value ?: "Select a question...",
                        color = if (q1.value == null) slate500 else slate300,
                        fontSize = 10.5.sp,
                        lineHeight = 14.sp,
                        modifier = Modifier.padding(10.dp)
                    )
                }
                // The menu closes on two paths: onDismissRequest, for a tap outside or a back
                // press, and each item's onClick. The onClick stores the choice and clears the
                // flag in the same callback, so the menu never stays open after a pick.
                DropdownMenu(
                    expanded = q1Expanded.value,
                    onDismissRequest = { q1Expanded.value = false },
                    modifier = Modifier.background(slate800)
                ) {
                    // One item is built per pool entry, in list order. Duplicate strings in the
                    // pool give duplicate items that store the same value.
                    questionPool.forEach { q ->
                        DropdownMenuItem(
                            text = { Text(q, color = Color.White, fontSize = 10.5.sp) },
                            onClick = {
                                q1.value = q
                                q1Expanded.value = false
                            }
                        )
                    }
                }
            }
            // Answer 1 is stored exactly as typed on each keystroke, with no trimming or
            // validation here. singleLine keeps the field to one line.
            OutlinedTextField(
                value = a1.value,
                onValueChange = { a1.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                placeholder = { Text("Answer 1") },
                singleLine = true
            )

            // Slot 2 repeats slot 1 using q2, a2 and q2Expanded. The slots share no state besides
            // questionPool, so a change in one leaves the other slots' choices and answers alone.
            Text("Select Question 2:", color = slate400, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Box(Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = slate900,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { q2Expanded.value = true }
                ) {
                    Text(
                        text = q2.value ?: "Select a question...",
                        color = if (q2.value == null) slate500 else slate300,
                        fontSize = 10.5.sp,
                        lineHeight = 14.sp,
                        modifier = Modifier.padding(10.dp)
                    )
                }
                // Same dismiss and pick flow as slot 1's menu, writing the choice to q2 and
                // clearing q2Expanded.
                DropdownMenu(
                    expanded = q2Expanded.value,
                    onDismissRequest = { q2Expanded.value = false },
                    modifier = Modifier.background(slate800)
                ) {
                    questionPool.forEach { q ->
                        DropdownMenuItem(
                            text = { Text(q, color = Color.White, fontSize = 10.5.sp) },
                            onClick = {
                                q2.value = q
                                q2Expanded.value = false
                            }
                        )
                    }
                }
            }
            // The 8 dp bottom padding separates this answer field from the next slot's label.
            OutlinedTextField(
                value = a2.value,
                onValueChange = { a2.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                placeholder = { Text("Answer 2") },
                singleLine = true
            )

            // Slot 3, wired to q3, a3 and q3Expanded in the same way as the first two slots.
            Text("Select Question 3:", color = slate400, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Box(Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = slate900,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { q3Expanded.value = true }
                ) {
                    Text(
                        text = q3.value ?: "Select a question...",
                        color = if (q3.value == null) slate500 else slate300,
                        fontSize = 10.5.sp,
                        lineHeight = 14.sp,
                        modifier = Modifier.padding(10.dp)
                    )
                }
                DropdownMenu(
                    expanded = q3Expanded.value,
                    onDismissRequest = { q3Expanded.value = false },
                    modifier = Modifier.background(slate800)
                ) {
                    questionPool.forEach { q ->
                        DropdownMenuItem(
                            text = { Text(q, color = Color.White, fontSize = 10.5.sp) },
                            onClick = {
                                q3.value = q
                                q3Expanded.value = false
                            }
                        )
                    }
                }
            }
            // The last answer field has no bottom padding because nothing follows it inside this
            // column. The space below it comes from the enclosing Column's 12 dp padding.
            OutlinedTextField(
                value = a3.value,
                onValueChange = { a3.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Answer 3") },
                singleLine = true
            )
        }
    }
}
