/*
 * Draws one editable row of a parchi draft: a name field with a delete button, a quantity stepper
 * with a typed quantity field, a unit picker, and a brand chip that opens a brand panel. No edit
 * changes the item in place; each one builds a copy of item and passes it to onUpdate, so the row
 * only changes once the caller recomposes it with the new item. Three MutableState holders come
 * from the caller and are shared with it: isFocusedName (name focus), brandExpanded (brand panel
 * open), and qtyInputText (the raw quantity text).
 */
package com.prileno.customer.ui.parchi

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.ui.theme.IndigoLight
import com.prileno.customer.ui.theme.RoseError

/**
 * Lays out the row as a name line, a controls line and an animated brand panel. minQty and step
 * only limit the stepper buttons. The typed quantity and unit changes follow their own rules
 * below.
 */
@Composable
private fun ColumnScope.parchiItemRowContent(
    item: ParchiDraftItem,
    onUpdate: (ParchiDraftItem) -> Unit,
    haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    onDelete: () -> Unit,
    isFocusedName: androidx.compose.runtime.MutableState<Boolean>,
    isWholesale: Boolean,
    unitsConfig: StoreUnitsConfig,
    brandExpanded: androidx.compose.runtime.MutableState<Boolean>,
    minQty: Double,
    step: Double,
    qtyInputText: androidx.compose.runtime.MutableState<String>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // This style is only used for the name field, so it is built inside the column instead of
        // in the theme.
        val nameStyle = MaterialTheme.typography.bodyLarge.copy(
            color = Color(0xFFF8FAFC),
            fontSize = 15.5.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The name can wrap to three lines. Its focus is written to isFocusedName on every
            // focus change, so the caller can read it. The label and placeholder chrome come from
            // parchiItemRowDecoration, which also gets isWholesale.
            BasicTextField(
                value = item.itemName,
                onValueChange = { onUpdate(item.copy(itemName = it)) },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { isFocusedName.value = it.isFocused },
                textStyle = nameStyle,
                singleLine = false,
                maxLines = 3,
                decorationBox = { innerTextField -> parchiItemRowDecoration(item, isWholesale, innerTextField) },
            )
            // The delete button has a fixed size of 36 dp, so the name field's weight(1f) takes
            // all the remaining width.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(RoseError.copy(alpha = 0.15f))
                    .border(1.dp, RoseError.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                    .clickable {
                        // The haptic fires before onDelete, so the feedback still plays even if
                        // deleting removes this row from the screen.
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        onDelete()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.DeleteOutline,
                    contentDescription = "Delete",
                    modifier = Modifier.size(18.dp),
                    tint = RoseError,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val qtyTextStyle = MaterialTheme.typography.bodyMedium.copy(
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // A 999 dp corner radius is far more than half of the 36 dp height, so the shape
            // clamps to a full pill.
            Row(
                modifier = Modifier
                    .height(36.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xFF1E293B))
                    .border(1.dp, Color(0xFF334155), RoundedCornerShape(999.dp)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // -
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(36.dp)
                        .clickable {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            // The quantity is clamped so it never drops below minQty. For example,
                            // with step 0.25 and minQty 0.25, a quantity of 0.5 goes to 0.25, and
                            // 0.25 stays at 0.25 because 0.0 is raised back to the floor.
                            val next = (item.quantity - step).coerceAtLeast(minQty)
                            onUpdate(item.copy(quantity = next))
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("−", color = Color(0xFFF8FAFC), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }

                // Editable quantity input
                BasicTextField(
                    value = qtyInputText.value,
                    onValueChange = { newVal ->
                        val cleaned = newVal.filter { it.isDigit() || it == '.' }
                        qtyInputText.value = cleaned
                        val parsedQty = cleaned.toDoubleOrNull()
                        if (parsedQty != null && parsedQty > 0.0) {
                            // Every character except digits and '.' is removed first, so "1,5"
                            // becomes "15". The text is saved even when it cannot be parsed. Only
                            // a positive number reaches onUpdate, so "", "0" and "1.2.3" change
                            // the text shown but keep the old quantity. This path does not apply
                            // minQty or step.
                            onUpdate(item.copy(quantity = parsedQty))
                        }
                    },
                    modifier = Modifier
                        .widthIn(min = 36.dp, max = 56.dp)
                        .padding(horizontal = 2.dp),
                    textStyle = qtyTextStyle,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )

                // +
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(36.dp)
                        .clickable {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            // There is no upper limit, and the new value is not written to
                            // qtyInputText here.
                            onUpdate(item.copy(quantity = item.quantity + step))
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("+", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Changing the unit can also rescale the quantity. Both the new quantity and the new
            // unit go out in one copy, so the caller never sees one changed without the other.
            UnitDropdown(
                selectedUnit = item.unit,
                unitsConfig = unitsConfig,
                onUnitChange = { newUnit ->
                    val oldUnit = item.unit
                    val prevQty = item.quantity
                    val updatedQty = when {
                        // The value is scaled only when it looks like it was typed in the old
                        // unit. 2 kg becomes 2000 g, but 10 kg becomes 10 g, because anything over
                        // 5 is treated as a number that was already a gram amount.
                        oldUnit == "kg" && newUnit == "g" -> if (prevQty <= 5.0) prevQty * 1000.0 else prevQty
                        // Going down in size works the same way: 500 g becomes 0.5 kg, while 50 g
                        // stays as 50 kg because anything under 100 is not divided.
                        oldUnit == "g" && newUnit == "kg" -> if (prevQty >= 100.0) prevQty / 1000.0 else prevQty
                        // The litre and millilitre pair uses the same 5 and 100 limits as
                        // kilograms and grams. 1.5 L becomes 1500 ml, and 8 L becomes 8 ml.
                        oldUnit == "L" && newUnit == "ml" -> if (prevQty <= 5.0) prevQty * 1000.0 else prevQty
                        // 250 ml becomes 0.25 L, and 40 ml stays as 40 L. Any other pair of units,
                        // including picking the same unit again, keeps the quantity as it is.
                        oldUnit == "ml" && newUnit == "L" -> if (prevQty >= 100.0) prevQty / 1000.0 else prevQty
                        else -> prevQty
                    }
                    onUpdate(item.copy(quantity = updatedQty, unit = newUnit))
                }
            )

            // This spacer takes up the leftover width, which pushes the brand chip to the right
            // end of the controls line.
            Spacer(Modifier.weight(1f))

            // The brand area has three states. When collapsed with a brand set, it shows the brand
            // label. When collapsed with a blank brand, it shows a "+ Brand" prompt. When
            // expanded, no chip is drawn and the panel below is shown instead.
            if (!brandExpanded.value && item.brand.isNotBlank()) {
                Surface(
                    modifier = Modifier
                        .height(32.dp)
                        .clickable { brandExpanded.value = true },
                    shape = RoundedCornerShape(999.dp),
                    color = IndigoLight.copy(alpha = 0.12f),
                    border = BorderStroke(1.dp, IndigoLight.copy(alpha = 0.35f)),
                ) {
                    parchiItemRowBrandLabel(item)
                }
            } else if (!brandExpanded.value) {
                // A brand made only of spaces counts as blank, so it gets this prompt and not a
                // label.
                Surface(
                    modifier = Modifier
                        .height(32.dp)
                        .clickable { brandExpanded.value = true },
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xFF1E293B),
                    border = BorderStroke(1.dp, Color(0xFF334155)),
                ) {
                    Box(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("+ Brand", color = ParchiColors.TextFaint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }

        // The panel is shown or hidden only through brandExpanded, which the chips set to true.
        // Expanding and fading run together in both directions.
        AnimatedVisibility(
            visible = brandExpanded.value,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            // The panel gets brandExpanded as well, so it can close itself. Brand edits go through
            // the same onUpdate as every other change in the row.
            parchiItemRowBrandPanel(item, onUpdate, brandExpanded)
        }
    }
}
