package com.ralrazo.ui.sheets.repeat

/**
 * A pending prompt asking how a rule's [day] should resolve in months too short to contain it.
 */
data class SmartShortMonthPrompt(
    val fullDsl: String,
    val ambiguousDsl: String,
    val day: Int,
    val yearly: Boolean,
)
