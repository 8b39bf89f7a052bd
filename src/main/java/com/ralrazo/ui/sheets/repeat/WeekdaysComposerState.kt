package com.ralrazo.ui.sheets.repeat

/**
 * State of the weekdays repeat composer: the selected weekday tokens ([days]), repeated every
 * [weekInterval] weeks.
 */
data class WeekdaysComposerState(
    val days: List<String> = emptyList(),
    val weekInterval: Int = 1,
)
