package com.ralrazo.ui.sheets.repeat

/**
 * A short-month rule candidate: its DSL text, the day of month, and whether it
 * repeats yearly.
 */
internal data class AnalysedShortMonthCandidate(
    val dsl: String,
    val day: Int,
    val yearly: Boolean,
)
