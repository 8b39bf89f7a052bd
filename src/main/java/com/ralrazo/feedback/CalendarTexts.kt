package com.ralrazo.feedback

/**
 * The texts the feature needs, read off the main thread: [choices] are the events that can be
 * picked, with their owner's name, and [known] the texts to scrub out of a report. Both lists
 * default to empty, so a bare CalendarTexts() is valid.
 */
data class CalendarTexts(
    val choices: List<EventChoice> = emptyList(),
    val known: List<KnownText> = emptyList()
)
