package com.ralrazo.notes

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * An occurrence that takes notes, as the notes window sees it: its days, the time its notes are
 * for ([noteTargetTime], null for all-day items) and its event's notes folder.
 */
data class NoteOccurrence(
    val eventId: String,
    val eventTitle: String,
    val startDate: LocalDate,
    val endDate: LocalDate,
    val noteTargetTime: LocalTime?,
    val folderName: String,
) {
    /** This occurrence's notes folder. */
    val occurrence: OccurrenceFolder get() = OccurrenceFolder(startDate, endDate)
}

/**
 * The days around today whose occurrences get a notes folder ready: [DAYS_BACK] days back to
 * [DAYS_AHEAD] days ahead.
 */
object NotesWindow {
    const val DAYS_BACK = 7
    const val DAYS_AHEAD = 7

    /** Whether an occurrence over [start]..[end] has a day inside the window around [today]. */
    fun isInWindow(start: LocalDate, end: LocalDate, today: LocalDate): Boolean =
        end >= today.minus(DAYS_BACK, DateTimeUnit.DAY) && start <= today.plus(DAYS_AHEAD, DateTimeUnit.DAY)

    /**
     * The occurrence folders wanted as of [today], by event folder: one for each of
     * [occurrences] inside the window.
     */
    fun wanted(occurrences: List<NoteOccurrence>, today: LocalDate): Map<String, Set<OccurrenceFolder>> =
        occurrences
            .filter { isInWindow(it.startDate, it.endDate, today) }
            .groupBy({ it.folderName }, { it.occurrence })
            .mapValues { (_, folders) -> folders.toSet() }
}
