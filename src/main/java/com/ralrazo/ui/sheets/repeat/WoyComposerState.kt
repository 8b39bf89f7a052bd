package com.ralrazo.ui.sheets.repeat

/**
 * State of the week-of-year repeat composer: the selected weekday tokens ([days]) and the week number
 * ([week]).
 */
data class WoyComposerState(
    val days: List<String> = emptyList(),
    val week: Int = 5,
)
