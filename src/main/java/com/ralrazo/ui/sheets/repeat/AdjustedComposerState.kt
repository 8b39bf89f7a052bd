/*
 * Immutable state where every field has a default; change it with copy(). The anchorKind default
 * matches YEARDATE's key.
 */
package com.ralrazo.ui.sheets.repeat

import kotlinx.datetime.LocalDate

data class AdjustedComposerState(
    val type: String = "WD",
    val direction: String = "<",
    val anchorKind: String = "yeardate",
    val anchorDay: Int = 25,
    val anchorMonth: String = "Dec",
    val anchorDate: LocalDate = LocalDate(2026, 12, 25),
)
