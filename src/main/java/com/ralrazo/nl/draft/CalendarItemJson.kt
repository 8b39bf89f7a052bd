package com.ralrazo.nl.draft

import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.RecurrenceAnchor
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Structured JSON form of a calendar item. Every key is optional and falls
 * back to its default when missing.
 */
@Serializable
data class CalendarItemJson(
    val schemaVersion: Int = SCHEMA_VERSION,
    val title: String? = null,
    val kind: CalendarItemKind = CalendarItemKind.Event,

    // Date/time of occurrence
    val startDate: LocalDate? = null,
    val time: String? = null,
    val durationMinutes: Int? = null,
    val allDay: Boolean? = null,

    // Pattern
    val dslRule: String = "",
    val spanEndDate: LocalDate? = null,

    // Meta
    val colour: String? = null,
    val tags: List<String> = emptyList(),
    val location: String? = null,
    val alerts: List<AlertJson>? = null,
    val recurrenceAnchor: RecurrenceAnchor = RecurrenceAnchor.OnSchedule,

    // Notes / anchors
    val notes: String? = null,
    val links: List<String> = emptyList(),
    val phones: List<String> = emptyList(),

    val startDateChoices: DateChoicesJson? = null,

    val endTime: String? = null,
    val endsNextDay: Boolean? = null,

    // Snapshot of the originally stated time, date and time zone.
    val originalTime: String? = null,
    val originalEndTime: String? = null,
    val originalDate: LocalDate? = null,
    val originalTimeZone: String? = null,
    val originalZoneSaid: String? = null,
    val timeZoneChoices: TimeZoneChoicesJson? = null,
) {
    /**
     * Changing this value also changes what every item built without an explicit schemaVersion
     * carries, since the constructor default reads it.
     */
    companion object {
        /**
         * This is the default for schemaVersion, so JSON that omits that key decodes as version 2
         * rather than as any earlier schema.
         */
        const val SCHEMA_VERSION: Int = 2
    }
}
