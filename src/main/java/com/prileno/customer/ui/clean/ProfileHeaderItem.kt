/*
 * Renders the profile card for a lazy list: a circular avatar that opens the system image picker
 * when tapped, beside the buyer's name, phone, country and currency. The avatar and name read
 * shared MutableState holders while composing, so when the busy flag, image path or name changes,
 * the header redraws. Phone, country and currency are plain strings fixed when the class is built.
 * ProfileHeader extends LazyItemScope, so it can only be called from inside a lazy list item.
 */
package com.prileno.customer.ui.clean

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.prileno.customer.ui.theme.EmeraldLight
import com.prileno.customer.ui.theme.EmeraldPrimary
import com.prileno.customer.ui.theme.MintCtaBrush
import com.prileno.customer.ui.theme.OnMint
import com.prileno.customer.ui.theme.Slate800
import com.prileno.customer.ui.theme.Slate950
import java.io.File

/**
 * Only launch is ever called on the launcher, and the three MutableState fields are only read
 * here, never written.
 */
internal class ProfileHeaderItem(
    private val profilePhotoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val photoBusy: MutableState<Boolean>,
    private val profileImagePath: MutableState<String>,
    private val name: MutableState<String>,
    private val phone: String,
    private val country: String,
    private val currency: String
) {

@Composable
fun LazyItemScope.ProfileHeader() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Slate800.copy(alpha = 0.9f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(22.dp))
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tapping is disabled while photoBusy is true, so a second picker cannot open until
            // that flag is cleared. Children default to TopStart, and the camera badge overrides
            // this with its own alignment.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clickable(enabled = !photoBusy.value) {
                        // Requests images only. The picked Uri comes back through the launcher's
                        // callback, not through this method.
                        profilePhotoLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                contentAlignment = Alignment.TopStart
            ) {
                val imgPath = profileImagePath.value
                // The photo shows only when the path is non-blank and the file still exists. A
                // stale path whose file is gone falls back to the initials circle. While a photo
                // is shown, no spinner appears even if photoBusy is true.
                if (imgPath.isNotBlank() && File(imgPath).exists()) {
                    AsyncImage(
                        model = File(imgPath),
                        contentDescription = "Profile photo",
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .border(2.dp, EmeraldLight.copy(alpha = 0.55f), CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(MintCtaBrush)
                            .border(2.dp, EmeraldLight.copy(alpha = 0.35f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The spinner replaces the initials only in the fallback circle. For
                        // example, "ana  maria lopez" splits into words, the empty piece from the
                        // double space is dropped, and the first two words give "AM". A blank name
                        // yields an empty string, so the fallback text is shown.
                        if (photoBusy.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                strokeWidth = 2.dp,
                                color = OnMint
                            )
                        } else {
                            // Initials of the first two name words, with a fallback when none
                            Text(
                                text = name.value.split(" ").filter { it.isNotBlank() }
                                    .take(2).mapNotNull { it.firstOrNull()?.uppercaseChar() }
                                    .joinToString("").ifBlank { "DP" },
                                color = OnMint,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
                // Declared after the avatar, so it draws on top, pinned to the bottom-right of the
                // 64 dp box. It has no click handler of its own, so taps on it reach the box's
                // picker handler.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .align(Alignment.BottomEnd)
                        .clip(CircleShape)
                        .background(EmeraldPrimary)
                        .border(1.5.dp, Slate950, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.CameraAlt,
                        contentDescription = "Change photo",
                        modifier = Modifier.size(12.dp),
                        tint = OnMint
                    )
                }
            }
            Spacer(modifier = Modifier.width(14.dp))
            // Weight 1f gives this column the width left after the avatar and spacer, which lets
            // the single-line name ellipsize instead of overflowing the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name.value.ifBlank { "Buyer" },
                    color = SoftInk,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Blank name and phone get placeholders. The country and currency line below has
                // none, so two blank values render as just the separator.
                Text(
                    text = phone.ifBlank { "—" },
                    color = SoftInk.copy(alpha = 0.65f),
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "$country · $currency",
                    color = EmeraldLight,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

}
