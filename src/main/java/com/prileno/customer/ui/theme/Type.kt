package com.prileno.customer.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.prileno.customer.R

/** Display face for headings. */
val Bebas = FontFamily(Font(R.font.bebas_neue))
