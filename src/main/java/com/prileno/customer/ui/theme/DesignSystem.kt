/*
 * Supplies a rounded card-surface modifier and the brand-mark composable, both drawn from the
 * shared palette. premiumSurface clips a shape, fills it with a gradient and outlines it.
 * DigiParchiBrandMark stacks a gradient tile with initials above an optional two-tone wordmark and
 * an optional uppercase subtitle. The tile's corners and text size scale from its size parameter.
 */
package com.prileno.customer.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The clip comes before the background so the gradient is cut to rounded corners. The border takes
 * its own shape built from the same radius, so the stroke follows the clipped outline.
 */
fun Modifier.premiumSurface(radius: Dp = 20.dp): Modifier = this
    .clip(RoundedCornerShape(radius))
    .background(Brush.verticalGradient(listOf(CardBackgroundDark, Slate900)))
    .border(1.dp, CardBorderDark, RoundedCornerShape(radius))

@Composable
fun DigiParchiBrandMark(
    size: Dp = 56.dp,
    showWordmark: Boolean = true,
    subtitle: String? = "Zero commission · Neighborhood retail",
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(size * 0.28f))
                .background(
                    Brush.linearGradient(
                        listOf(EmeraldLight, EmeraldPrimary, EmeraldDark),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The font size is derived from the tile's dp value, so the default 56 yields 20.16.sp
            // and the initials stay proportional at any size.
            Text(
                "DP",
                color = OnMint,
                fontSize = (size.value * 0.36f).sp,
                fontWeight = FontWeight.Black,
                letterSpacing = (-0.5).sp,
            )
        }
        // The subtitle sits inside this branch, so turning off the wordmark hides the subtitle as
        // well.
        if (showWordmark) {
            Spacer(Modifier.height(12.dp))
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = Slate100, fontWeight = FontWeight.Black)) {
                        append("Digi")
                    }
                    withStyle(SpanStyle(color = EmeraldLight, fontWeight = FontWeight.Black)) {
                        append("Parchi")
                    }
                },
                fontSize = 22.sp,
                letterSpacing = (-0.4).sp,
            )
            // A null, empty or whitespace-only subtitle skips both the spacer and the text. The
            // check also smart-casts subtitle to non-null for the uppercase call.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    subtitle.uppercase(),
                    color = Slate500,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.4.sp,
                )
            }
        }
    }
}
