/*
 * Holds the single date that a one-date repeat composer edits, starting from a fixed default.
 */
package com.ralrazo.ui.sheets.repeat

import kotlinx.datetime.LocalDate

data class OnedateComposerState(
    val date: LocalDate = LocalDate(2026, 8, 14),
)
