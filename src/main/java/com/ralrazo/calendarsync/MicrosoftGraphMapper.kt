package com.ralrazo.calendarsync

import com.example.cal.ics.IcsAlarm
import com.example.cal.ics.IcsAlarmAction
import com.example.cal.ics.IcsAlarmAnchor
import com.example.cal.ics.IcsEvent
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Maps Microsoft Graph JSON into [IcsEvent] / [RemoteCalendar], the shared model.
 *
 * Pure: takes a [JsonObject] and returns a value or null.
 */
object MicrosoftGraphMapper {

    /** Graph `type` values treated as standalone events; a missing type counts as one. */
    private val STANDALONE_TYPES = setOf("singleInstance", "seriesMaster", null)

    fun toRemoteCalendar(accountId: String, entry: JsonObject): RemoteCalendar? {
        // A calendar without an id is skipped; the id also stands in for a missing name.
        val id = entry.string("id") ?: return null
        return RemoteCalendar(
            accountId = accountId,
            calendarId = id,
            displayName = entry.string("name") ?: id,
            colourHex = entry.string("hexColor"),
            isPrimary = entry.bool("isDefaultCalendar") ?: false,
            isWritable = entry.bool("canEdit") ?: false,
        )
    }

    /** A single event or a recurring master; null for a cancellation, for any other `type`, or
        when the id or start is missing. [cancelledDates] become the event's excluded dates. */
    fun toIcsEvent(entry: JsonObject, cancelledDates: List<LocalDate> = emptyList(), timeZone: TimeZone = TimeZone.currentSystemDefault()): IcsEvent? {
        // Cancellation is checked first, so a cancelled master is dropped even though its type
        // would pass.
        if (entry.bool("isCancelled") == true) return null
        // Any other type returns null here; the null member lets an entry without `type` through.
        if (entry.string("type") !in STANDALONE_TYPES) return null
        val id = entry.string("id") ?: return null
        val allDay = entry.bool("isAllDay") == true
        // Only the start is required; a missing end leaves dtEnd null and is passed to
        // minutesBetween as null.
        val start = moment(entry, "start", allDay, timeZone) ?: return null
        val end = moment(entry, "end", allDay, timeZone)
        return IcsEvent(
            uid = id,
            title = entry.string("subject") ?: "(No title)",
            dtStart = start.date,
            dtEnd = end?.date,
            isAllDay = allDay,
            rrule = MicrosoftRecurrence.toRRule(entry.obj("recurrence")),
            location = entry.obj("location")?.string("displayName"),
            description = entry.obj("body")?.string("content")?.takeIf { it.isNotBlank() },
            startTime = start.time,
            durationMinutes = ExternalEventTimes.minutesBetween(start, end),
            reminders = reminder(entry),
            exDates = cancelledDates,
            meetingUrls = listOfNotNull(
                entry.obj("onlineMeeting")?.string("joinUrl"),
                entry.string("onlineMeetingUrl"),
            ).filter { it.isNotBlank() }.distinct(),
        )
    }

    /** The Calendite id a Graph event carries in its extended properties, if any. The property id
        is compared case-insensitively. */
    fun calenditeIdOf(entry: JsonObject): String? {
        // Anything other than an array here yields null; non-object elements are skipped.
        val properties = entry["singleValueExtendedProperties"] as? JsonArray ?: return null
        return properties.mapNotNull { it as? JsonObject }
            .firstOrNull { it.string("id").equals("String {6b3f2d1e-9c47-4a85-b1e2-7d0c5a9f3e64} Name CalenditeId", ignoreCase = true) }
            ?.string("value")
    }

    /** The date named by a cancelled occurrence's id: the part after its last '.'. */
    fun cancelledDate(occurrenceId: String): LocalDate? =
        runCatching { LocalDate.parse(occurrenceId.substringAfterLast('.')) }.getOrNull()

    /** The date on which an event starts, in [timeZone]. */
    fun startDateOf(entry: JsonObject, timeZone: TimeZone = TimeZone.currentSystemDefault()): LocalDate? =
        moment(entry, "start", entry.bool("isAllDay") == true, timeZone)?.date

    /** A Graph `{dateTime, timeZone}` moment. An all-day moment keeps only its date; a timed one is
        zone-converted to [timeZone]. */
    private fun moment(node: JsonObject, name: String, allDay: Boolean, timeZone: TimeZone): EventMoment? {
        val moment = node.obj(name) ?: return null
        val raw = moment.string("dateTime") ?: return null
        val local = runCatching { LocalDateTime.parse(raw) }.getOrNull() ?: return null
        // All-day dates skip zone conversion, which could move them onto the neighbouring day.
        if (allDay) return EventMoment(local.date, null)
        // A missing or unknown zone falls back to UTC.
        val zone = moment.string("timeZone")
            ?.let { runCatching { TimeZone.of(it) }.getOrNull() }
            ?: TimeZone.UTC
        // The instant is re-read in [timeZone], so near midnight the date can differ by a day from
        // the one Graph sent.
        val instant = local.toInstant(zone).toLocalDateTime(timeZone)
        return EventMoment(instant.date, instant.time)
    }

    private fun reminder(entry: JsonObject): List<IcsAlarm> {
        // A missing or false isReminderOn yields no alarms, whatever the minute value.
        if (entry.bool("isReminderOn") != true) return emptyList()
        // The offset is negated so it lies before the start: 15 minutes gives -15.
        val minutes = entry.int("reminderMinutesBeforeStart") ?: return emptyList()
        // One display alarm, the given minutes before the start.
        return listOf(IcsAlarm(IcsAlarmAction.Display, -minutes, IcsAlarmAnchor.Start))
    }
}
