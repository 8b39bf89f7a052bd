package com.ralrazo.feedback

/**
 * Both lists default to empty, so a bare CalendarTexts() is valid.
 */
data class CalendarTexts(
    val choices: List<EventChoice> = emptyList(),
    val known: List<KnownText> = emptyList()
)
