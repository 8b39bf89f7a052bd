package com.ralrazo.calendarsync

import com.example.cal.ics.IcsEvent
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the JSON body that Microsoft Graph expects for an event, translating the shared
 * `IcsEvent` model directly into a Graph event object.
 */
object MicrosoftEventWriter {

    /**
     * Graph event for [event], tagged with its Calendite event id in a single-value extended
     * property so a later sync can recognise it. Returns null for events with RDATEs, extra
     * occurrences or EXRULEs, and for a recurrence rule that has no Graph form.
     */
    fun toGraphEvent(event: IcsEvent, localId: String, timeZone: String): JsonObject? {
        if (event.rDates.isNotEmpty() || event.rOccurrences.isNotEmpty() || event.exRules.isNotEmpty()) return null
        val recurrence = event.rrule?.let {
            // The inner `return null` leaves toGraphEvent itself, so a rule with no Graph form
            // drops the whole event instead of writing it without recurrence.
            MicrosoftRecurrence.toGraph(it, event.dtStart, timeZone) ?: return null
        }
        // A missing start time means all-day, so the start and end moments are anchored at
        // midnight.
        val allDay = event.startTime == null
        return buildJsonObject {
            put("subject", event.title)
            put("body", buildJsonObject {
                put("contentType", "text")
                put("content", event.description ?: "")
            })
            put("location", buildJsonObject { put("displayName", event.location ?: "") })
            put("isAllDay", allDay)
            put("start", moment(event.dtStart, event.startTime, timeZone))
            put("end", moment(ExternalEventTimes.endDate(event), ExternalEventTimes.endTime(event), timeZone))
            // The key is always sent; a non-recurring event carries an explicit null.
            put("recurrence", recurrence ?: JsonNull)
            put("singleValueExtendedProperties", buildJsonArray {
                add(buildJsonObject {
                    // This id must stay equal, ignoring case, to the one calenditeIdOf looks for,
                    // or events written earlier are no longer recognised.
                    put("id", "String {6b3f2d1e-9c47-4a85-b1e2-7d0c5a9f3e64} Name CalenditeId")
                    put("value", localId)
                })
            })
        }
    }

    /** A Graph moment: `{dateTime, timeZone}`. An all-day moment carries a midnight anchor. */
    private fun moment(date: LocalDate, time: LocalTime?, timeZone: String): JsonObject = buildJsonObject {
        val atTime = time ?: LocalTime(0, 0)
        put("dateTime", "$date" + "T" + with(ExternalEventTimes) { atTime.toIsoSeconds() })
        put("timeZone", timeZone)
    }

}
