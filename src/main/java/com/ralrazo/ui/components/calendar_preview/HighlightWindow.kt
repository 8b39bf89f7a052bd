/*
 * Holds three date sets, for previous, current and next, each empty by default.
 */
package com.ralrazo.ui.components.calendar_preview

import kotlinx.datetime.LocalDate

data class HighlightWindow(
    val previous: Set<LocalDate> = emptySet(),
    val current: Set<LocalDate> = emptySet(),
    val next: Set<LocalDate> = emptySet()
)
