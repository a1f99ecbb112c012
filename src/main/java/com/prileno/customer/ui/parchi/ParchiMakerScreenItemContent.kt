/*
 * Draws the header above the slip item list as a Compose row that reads and writes one shared
 * snapshot list of draft items. On the left, a title and a badge show how many drafts the list
 * holds. On the right, a voice button and an add button sit side by side. The add button changes
 * the list directly, while the voice button only passes the stored speech launcher and context to
 * startVoiceInput. Because the badge reads the same list the add button writes, any change to the
 * list, from here or elsewhere, recomposes the header with the new count.
 */
package com.prileno.customer.ui.parchi

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.ui.theme.amberWarning
import com.prileno.customer.ui.theme.indigoLight
import com.prileno.customer.ui.theme.indigoPrimary
import com.prileno.customer.ui.theme.slate100

// Header row of the slip item list: title with item count, voice input and add-item buttons.
internal class ParchiMakerScreenItemContent(
    private val draftItems: SnapshotStateList<ParchiDraftItem>,
    private val speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val defaultItemUnit: String
) {
    /**
     * Draws the whole header from the constructor fields alone, so recomposition after a list
     * change is enough to refresh the count.
     */
    @Composable
    fun invoke(
        itemScope: LazyItemScope
    ) {
        // SpaceBetween pushes the title group to the start edge and the button group to the end
        // edge, leaving any spare width between them.
        Row(
                modifier =
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                        "Slip Items",
                        color = slate100,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.width(6.dp))
                // Clipping before background keeps the translucent indigo fill inside the 6 dp
                // rounded corners, and the padding applied after background sits inside that fill
                // around the text.
                Box(
                        modifier =
                                Modifier.clip(RoundedCornerShape(6.dp))
                                        .background(indigoPrimary.copy(alpha = 0.25f))
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart
                ) {
                    // Reading draftItems.size during composition subscribes this text to the
                    // snapshot list, so starting from an empty list and tapping Item twice makes
                    // it show "2 items".
                    Text(
                            "${draftItems.size} items",
                            color = indigoLight,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold
                    )
                }
            }
            Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // The click passes the stored launcher, the context and a fixed 0 straight to
                // startVoiceInput; nothing on this path adds a draft item itself.
                OutlinedButton(
                        onClick = {
                            startVoiceInput(speechLauncher, context, 0)
                        },
                        modifier = Modifier.heightIn(min = 36.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = amberWarning),
                        border = BorderStroke(
                                width = 1.dp,
                                color = amberWarning.copy(alpha = 0.6f)
                        ),
                        contentPadding = PaddingValues(horizontal = 9.dp, vertical = 6.dp)
                ) {
                    // A null content description leaves the "Voice" label as the only text
                    // accessibility services read for this button.
                    Icon(
                            Icons.Default.Mic,
                            null,
                            modifier = Modifier.size(14.dp)
                    )
                    Spacer(Modifier.width(2.dp))
                    Text("Voice", fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                }
                // This 6 dp gap matches the gap between the title and the count badge, keeping
                // both groups evenly spaced.
                Spacer(Modifier.width(6.dp))
                // Each tap appends one new ParchiDraftItem at the end of the list, with unit set
                // to defaultItemUnit and every other field left at its constructor default;
                // repeated taps add separate drafts, and the count badge updates with each one.
                Button(
                        onClick = {
                            draftItems.add(
                                    ParchiDraftItem(
                                            unit = defaultItemUnit
                                    )
                            )
                        },
                        modifier = Modifier.heightIn(min = 36.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary),
                        contentPadding = PaddingValues(horizontal = 11.dp, vertical = 6.dp)
                ) {
                    // As with the mic icon, the null description leaves the "Item" label to
                    // describe the button for accessibility.
                    Icon(Icons.Default.Add, null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(2.dp))
                    Text("Item", fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
