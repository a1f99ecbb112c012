package com.prileno.customer.ui.theme

// In a file of its own: a getter such as getSlate900() would clash with Color.kt's.
// Names the screens import, joined to the palette of Color.kt.
val emeraldPrimary = EmeraldPrimary
val emeraldSuccess = EmeraldSuccess
val emeraldDark = EmeraldDark
val emeraldLight = EmeraldLight
val Emerald400 = EmeraldLight
val Emerald500 = EmeraldPrimary
val indigoPrimary = IndigoPrimary
val indigoLight = IndigoLight
val PkIndigo = IndigoPrimary
val amberWarning = AmberWarning
val roseError = RoseError
val redError = RoseError
val Rose400 = RoseError
val slate950 = Slate950
val slate900 = Slate900
val slate800 = Slate800
val slate700 = Slate700
val slate600 = Slate600
val slate500 = Slate500
val slate400 = Slate400
val slate300 = Slate300
val slate200 = Slate200
val slate100 = Slate100
val SlateGray900 = Slate900
val cardBackgroundDark = CardBackgroundDark
val cardBorderDark = CardBorderDark
val atmosphereBrush = AtmosphereBrush
