package com.prileno.customer.ui.clean

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.prileno.customer.ui.profile.ProfileMenuRow
import com.prileno.customer.ui.theme.EmeraldLight
import com.prileno.customer.ui.theme.RoseError

/** Light text of the account pages. */
val SoftInk = Color(0xFFE8EDF2)

/** One tappable account row, as the profile's rows; destructive rows are rose. */
@Composable
fun AccountRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    destructive: Boolean = false,
) = ProfileMenuRow(icon, if (destructive) RoseError else EmeraldLight, title, subtitle, onClick)
