package com.ralrazo.assistant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * One calendar item, as presented to the assistant.
 */
data class AssistantEvent(
    val eventId: String,
    val title: String,
    val date: LocalDate,
    val time: LocalTime?,
    val durationMinutes: Int?,
    val allDay: Boolean,
    val location: String?,
    /**
     * Natural-language description of how the event repeats, or null for something that
     * happens once.
     */
    val repeatsNL: String?,
    val kind: String,
    val isCompleted: Boolean,
)
