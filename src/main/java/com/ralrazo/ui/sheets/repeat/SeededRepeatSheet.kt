package com.ralrazo.ui.sheets.repeat

/**
 * A repeat sheet seeded with an existing rule and its state, plus whether the sheet is open.
 */
data class SeededRepeatSheet(
    val rule: String? = null,
    val state: RepeatSheetState = RepeatSheetState(),
    val open: Boolean = false,
)
