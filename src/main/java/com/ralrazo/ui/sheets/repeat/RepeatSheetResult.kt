package com.ralrazo.ui.sheets.repeat

import kotlinx.datetime.LocalDate

/**
 * What a finished repeat sheet hands back to its caller.
 */
data class RepeatSheetResult(
    val dsl: String,
    val startDate: LocalDate,
    val ends: RepeatEnds?,
)
