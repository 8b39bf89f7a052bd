package com.ralrazo.data

import com.ralrazo.models.OccurrenceKey
import com.example.cal.RuleOutput

/**
 * Отметка о выполнении одного появления [at] события [eventId].
 *
 * [completedAtEpochMillis] — когда отметили (может быть null); [key] — ключ этого появления.
 */
data class OccurrenceCompletion(
    val eventId: String,
    val at: RuleOutput,
    val completedAtEpochMillis: Long?,
) {
    /**
     * Computed on every read from eventId and at. completedAtEpochMillis is not part of the key.
     */
    val key: OccurrenceKey get() = OccurrenceKey(eventId, at)
}
