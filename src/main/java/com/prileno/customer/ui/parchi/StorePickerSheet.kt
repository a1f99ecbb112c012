/*
 * Shows a modal bottom sheet that sends a shopping slip either to one of the listed stores or out
 * through a messaging app. One remembered tab index switches the body between the store list and a
 * row of share chips. Tapping a store row reports its id, name and country code through
 * onStoreSelected. Each chip calls launchShare with shareText and the composition's Context.
 * launchShare refuses blank text, builds an Intent for the chosen channel, and falls back to a
 * generic text chooser if starting it throws, while SocialShareChip only draws a tappable icon
 * with a label.
 */
package com.prileno.customer.ui.parchi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.R
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.ui.theme.CardBorderDark
import com.prileno.customer.ui.theme.IndigoLight
import com.prileno.customer.ui.theme.IndigoPrimary
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate200
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate600
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.ui.theme.Slate950

/**
 * The opt-in is required because ModalBottomSheet is experimental in Material 3. The sheet returns
 * no result of its own: a selection or dismissal is only reported through callbacks, so the caller
 * decides whether to hide the sheet after onStoreSelected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorePickerSheet(
    category: String,
    stores: List<com.prileno.customer.data.model.StoreDto>,
    shareText: String,
    onStoreSelected: (storeId: Int, storeName: String, countryCode: String?) -> Unit,
    onCustomStoreSelected: (mobile: String, storeName: String) -> Unit,
    onDismiss: () -> Unit
) {
    // The Context is read here during composition because launchShare runs later inside click
    // lambdas, and those lambdas cannot read CompositionLocals.
    val ctx = LocalContext.current
    // Because tabIndex is remembered, it survives recomposition but resets to 0 each time the
    // sheet enters composition. Only 0 and 1 are ever set, and any value other than 0 renders the
    // share branch.
    var tabIndex by remember { mutableStateOf(0) } // 0: Registered Vendors, 1: Market Unregistered Slip Share

    // The empty dragHandle lambda draws no handle. Swiping the sheet down or tapping outside still
    // reaches onDismiss through onDismissRequest.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Slate900,
        dragHandle = { }
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            Text(
                "Send Digital Slip to Store",
                style = MaterialTheme.typography.titleLarge,
                color = Slate100,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            // Neat pill tabs
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Slate950)
                    .border(1.dp, CardBorderDark, RoundedCornerShape(12.dp))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both tab boxes take weight 1f, so each fills half of the pill. The selected tab
                // gets the filled background, the brighter tint and bold text, while the other
                // stays transparent.
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (tabIndex == 0) IndigoPrimary else Color.Transparent)
                        .clickable { tabIndex = 0 }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(
                            Icons.Default.Storefront,
                            null,
                            Modifier.size(16.dp),
                            tint = if (tabIndex == 0) Slate100 else Slate400
                        )
                        // The count comes from stores.size, so a list of 3 stores reads "Local
                        // Stores (3)". It follows whatever list the caller passes on each
                        // recomposition.
                        Text(
                            "Local Stores (${stores.size})",
                            color = if (tabIndex == 0) Slate100 else Slate400,
                            fontSize = 12.5.sp,
                            fontWeight = if (tabIndex == 0) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }

                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (tabIndex == 1) IndigoPrimary else Color.Transparent)
                        .clickable { tabIndex = 1 }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(
                            Icons.Default.Share,
                            null,
                            Modifier.size(16.dp),
                            tint = if (tabIndex == 1) Slate100 else Slate400
                        )
                        Text(
                            "Share Slip",
                            color = if (tabIndex == 1) Slate100 else Slate400,
                            fontSize = 12.5.sp,
                            fontWeight = if (tabIndex == 1) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // On tab 0, an empty list shows a placeholder with a route to the share tab instead of
            // an empty LazyColumn.
            if (tabIndex == 0) {
                if (stores.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Default.Storefront,
                                null,
                                Modifier.size(40.dp),
                                tint = Slate600
                            )
                            Spacer(Modifier.height(8.dp))
                            // This message is the only place the category parameter is used.
                            Text(
                                "No registered stores in $category nearby.",
                                color = Slate400,
                                fontSize = 13.sp
                            )
                            // This button switches to tab 1, so a user with no registered stores
                            // nearby can still send the slip through a messaging app.
                            TextButton(onClick = { tabIndex = 1 }) {
                                Text("Share physical slip via SMS / WhatsApp →", color = IndigoLight, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            }
                        }
                    }
                } else {
                    // The heightIn cap of 350dp makes a long store list scroll inside the sheet
                    // rather than stretching the sheet.
                    LazyColumn(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 350.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Each row forwards store.id, store.name and store.country_code to
                        // onStoreSelected. A null country_code is passed on unchanged.
                        items(stores) { store ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Slate950)
                                    .border(1.dp, CardBorderDark, RoundedCornerShape(12.dp))
                                    .clickable { onStoreSelected(store.id, store.name, store.country_code) }
                                    .padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(44.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(IndigoPrimary.copy(alpha = 0.12f))
                                        .border(1.dp, IndigoPrimary.copy(alpha = 0.3f), RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(Icons.Default.Storefront, null, tint = IndigoPrimary, modifier = Modifier.size(22.dp))
                                }
                                Spacer(Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    // maxLines = 1 keeps a long store name to a single line, so
                                    // every row stays the same height.
                                    Text(store.name, color = Slate100, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                    // A store whose category is null is labelled "General Store".
                                    Text(store.category ?: "General Store", color = Slate400, fontSize = 11.sp)
                                }
                                Icon(Icons.Default.Share, null, tint = IndigoLight, modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
            } else {
                // Unregistered Mode
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 20.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // This is the only chip that uses a drawable resource with brandFill. The
                    // other three use vector icons on the translucent tinted circle.
                    SocialShareChip(
                        label = "WhatsApp",
                        tint = Color(0xFF25D366),
                        onClick = { launchShare(shareText, ctx, ShareChannel.WhatsApp) },
                        iconRes = R.drawable.ic_whatsapp,
                        brandFill = true,
                    )
                    SocialShareChip(
                        label = "Telegram",
                        tint = Color(0xFF2AABEE),
                        onClick = { launchShare(shareText, ctx, ShareChannel.Telegram) },
                        icon = Icons.AutoMirrored.Filled.Send,
                    )
                    SocialShareChip(
                        label = "SMS",
                        tint = Color(0xFFF59E0B),
                        onClick = { launchShare(shareText, ctx, ShareChannel.Sms) },
                        icon = Icons.Default.Sms,
                    )
                    SocialShareChip(
                        label = "More",
                        tint = IndigoLight,
                        onClick = { launchShare(shareText, ctx, ShareChannel.More) },
                        icon = Icons.Default.Share,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * A tap on any chip ends up here. The channel only chooses how the Intent is built; blank-text
 * handling and failure handling are the same for all four channels.
 */
private fun launchShare(shareText: String, ctx: Context, channel: ShareChannel) {
    // Text that is empty or only whitespace stops here with a toast, so no messaging app opens
    // with an empty message.
    if (shareText.isBlank()) {
        Toast.makeText(ctx, "Add items to your list first", Toast.LENGTH_SHORT).show()
        return
    }
    try {
        when (channel) {
            // Uri.encode escapes the slip text so spaces, line breaks, & and = cannot break the
            // query string; for example, "Rice & Dal" becomes "Rice%20%26%20Dal".
            ShareChannel.WhatsApp -> ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?text=${Uri.encode(shareText)}"))
            )
            // The url and text query parameters are each encoded separately before being placed in
            // the share link.
            ShareChannel.Telegram -> ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/share/url?url=${Uri.encode("https://share.example")}&text=${Uri.encode(shareText)}"))
            )
            // ACTION_SENDTO with a bare "smsto:" names no recipient, so the SMS app opens and lets
            // the user pick one. The body travels in the "sms_body" extra, which SMS apps
            // conventionally read.
            ShareChannel.Sms -> ctx.startActivity(
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).apply {
                    putExtra("sms_body", shareText)
                }
            )
            ShareChannel.More -> {
                // A plain-text ACTION_SEND is wrapped in a chooser, so the user always sees the
                // app picker even if a default handler is set.
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "DigiParchi Grocery Slip")
                    putExtra(Intent.EXTRA_TEXT, shareText)
                }
                // The chooser title is what the system picker shows above the list of apps.
                ctx.startActivity(Intent.createChooser(send, "Share DigiParchi Slip"))
            }
        }
    } catch (e: Exception) {
        // startActivity throws ActivityNotFoundException when no app handles the Intent, for
        // example on a device without an SMS app. This retry sends the same text through a generic
        // chooser without a subject.
        try {
            val fallback = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
            ctx.startActivity(Intent.createChooser(fallback, "Share DigiParchi Slip"))
        } catch (_: Exception) {
            // This toast appears only if the fallback chooser also fails to start, so a tap never
            // ends in an uncaught exception.
            Toast.makeText(ctx, "Unable to open share", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Draws one share target as a tinted circle with its label underneath. The whole column is the tap
 * target.
 */
@Composable
private fun SocialShareChip(
    label: String,
    tint: Color,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    iconRes: Int? = null,
    /** When true, the circle is filled with the full tint and the drawable icon is drawn white. */
    brandFill: Boolean = false,
) {
    Column(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon sits in a 52dp circle. With brandFill, the fill and border use the full tint;
        // otherwise the fill uses the tint at 18% alpha and the border at 45%.
        Box(
            Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(if (brandFill) tint else tint.copy(alpha = 0.18f))
                .border(1.dp, if (brandFill) tint else tint.copy(alpha = 0.45f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // If both iconRes and icon are given, iconRes is used. If neither is given, the circle
            // is left empty but the label still shows.
            when {
                // With brandFill, the drawable is drawn white so it stands out on the solid
                // circle. Without brandFill, it takes the tint instead.
                iconRes != null -> Icon(
                    painter = painterResource(iconRes),
                    contentDescription = label,
                    tint = if (brandFill) Color.White else tint,
                    modifier = Modifier.size(26.dp),
                )
                // Vector icons always take the tint, so for them brandFill changes only the circle
                // behind the icon.
                icon != null -> Icon(
                    icon,
                    contentDescription = label,
                    tint = tint,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The same label also serves as the icon's contentDescription above.
        Text(
            label,
            color = Slate200,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
