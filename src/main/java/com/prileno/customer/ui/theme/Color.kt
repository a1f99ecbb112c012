/*
 * Defines the theme's color palette and two gradient brushes built from it. The emerald values are
 * the brand colors, and the Slate scale supplies the dark-mode neutrals. EmeraldSuccess and the
 * three Indigo values are aliases of emerald colors, so editing an emerald constant changes them
 * too.
 */
package com.prileno.customer.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ─── Core brand (DigiParchi Emerald) ─────────────────────────────────────────
val EmeraldPrimary = Color(0xFF10B981)
val EmeraldSuccess = EmeraldPrimary
val EmeraldDark = Color(0xFF047857)
val EmeraldLight = Color(0xFF34D399)
val EmeraldGlow = Color(0xFF059669)
val IndigoPrimary = EmeraldPrimary
val IndigoDark = EmeraldDark
val IndigoLight = EmeraldLight
val AmberWarning = Color(0xFFF59E0B)
val RoseError = Color(0xFFF43F5E)

// ─── Dark mode: deep neutral base ───────────────────────────────────────────
val Slate950 = Color(0xFF07090D)
val Slate900 = Color(0xFF0B1018)
val Slate800 = Color(0xFF161C28)
val Slate700 = Color(0xFF1E293B)
val Slate600 = Color(0xFF334155)
val Slate500 = Color(0xFF64748B)
val Slate400 = Color(0xFF94A3B8)
val Slate300 = Color(0xFFCBD5E1)
val Slate200 = Color(0xFFE2E8F0)
val Slate100 = Color(0xFFF1F5F9)

// ─── Semantic surfaces ─────────────────────────────────────────────────────
val CardBackgroundDark = Color(0xFF121820)
/**
 * Both values are translucent white (alpha 0x1A and 0x14), so they lighten whatever surface lies
 * beneath them rather than drawing a fixed tone.
 */
val CardBorderDark = Color(0x1AFFFFFF)
val Hairline = Color(0x14FFFFFF)

// ─── Content drawn on mint surfaces ──────────────────────────────────────────
val OnMint = Color(0xFF04140E)

/**
 * The three colors are spaced evenly, so the green tint fades out over the top half and the lower
 * half stays flat Slate950.
 */
val AtmosphereBrush: Brush = Brush.verticalGradient(
    listOf(Color(0xFF0A1F18), Slate950, Slate950)
)

val MintCtaBrush: Brush = Brush.horizontalGradient(
    listOf(EmeraldGlow, EmeraldPrimary, EmeraldLight)
)
