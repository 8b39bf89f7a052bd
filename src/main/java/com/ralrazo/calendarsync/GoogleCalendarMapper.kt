/*
 * Converts Google Calendar JSON resources into the app's model: calendar list entries become
 * RemoteCalendar and event entries become IcsEvent. toIcsEvent takes a series entry along with its
 * listed single instances and splits those instances into cancelled ones, which become excluded
 * dates, and changed ones, which it maps again as overrides. Private extension helpers read the
 * start and end endpoints, recurrence lines, conference links and reminder overrides, and they
 * drop malformed pieces rather than failing the whole entry. The object holds no state, and the
 * caller's time zone is passed down to turn dateTime instants into local dates and times.
 */
package com.ralrazo.calendarsync

import com.example.cal.ics.IcsAlarm
import com.example.cal.ics.IcsAlarmAction
import com.example.cal.ics.IcsAlarmAnchor
import com.example.cal.ics.IcsDateTime
import com.example.cal.ics.IcsEvent
import com.example.cal.ics.IcsRRule
import com.example.cal.ics.IcsRRuleParser

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Pure translation from Google Calendar resources to the app-owned model. */
internal object GoogleCalendarMapper {

    /**
     * Returns null without an id, and the display name falls back from summaryOverride to summary
     * to the id itself. Only the owner and writer access roles count as writable, so any other
     * role, or none, gives false.
     */
    fun toRemoteCalendar(accountId: String, entry: JsonObject): RemoteCalendar? {
        val id = entry.string("id") ?: return null
        val role = entry.string("accessRole")
        return RemoteCalendar(
            accountId = accountId,
            calendarId = id,
            displayName = entry.string("summaryOverride") ?: entry.string("summary") ?: id,
            colourHex = entry.string("backgroundColor"),
            isPrimary = entry.bool("primary") ?: false,
            isWritable = role == "owner" || role == "writer",
        )
    }

    /**
     * [instances] are the entries listed for single instances of this series: a cancelled one
     * becomes an excluded date, a changed one an override.
     */
    fun toIcsEvent(
        entry: JsonObject,
        timeZone: TimeZone = TimeZone.currentSystemDefault(),
        instances: List<JsonObject> = emptyList(),
    ): IcsEvent? {
        // Cancelled entries and single instances of recurring series are skipped; the instances
        // are read through their series' [instances].
        if (entry.string("status") == "cancelled" ||
            entry.string("recurringEventId") != null
        ) return null
        // Only an explicit cancelled status goes to the first list, so an instance with no status
        // is treated as changed.
        val (cancelled, changed) = instances.partition { it.string("status") == "cancelled" }

        val id = entry.string("id") ?: return null
        // A start is required, while a missing or unparsable end stays null and is still passed to
        // minutesBetween.
        val start = entry.endpoint("start", timeZone) ?: return null
        val end = entry.endpoint("end", timeZone)
        val recurrence = entry["recurrence"]?.jsonArray
            ?.map { it.jsonPrimitive.content }.orEmpty()
        // The event is all-day when the start came from a date field, which leaves its time null.
        // Overrides drop recurringEventId so the recursive call does not skip them. Excluded dates
        // merge the EXDATE lines with the original start dates of cancelled instances.
        return IcsEvent(
            uid = id,
            title = entry.string("summary") ?: "(No title)",
            startDate = start.date,
            endExclusiveDate = end?.date,
            startTime = start.time,
            durationMinutes = ExternalEventTimes.minutesBetween(start, end),
            allDay = start.time == null,
            description = entry.string("description"),
            location = entry.string("location"),
            recurrence = recurrence.firstRRule(timeZone),
            overrides = changed.mapNotNull { toIcsEvent(JsonObject(it - "recurringEventId"), timeZone) },
            exdates = recurrence.datesFor("EXDATE", timeZone) +
                cancelled.mapNotNull { it.endpoint("originalStartTime", timeZone)?.date },
            rdates = recurrence.datesFor("RDATE", timeZone),
            meetingUrls = entry.meetingLinks(),
            alarms = entry.reminders(),
        )
    }

    /**
     * Uses the same endpoint reading as toIcsEvent, so it gives null when start is missing or its
     * dateTime does not parse.
     */
    fun startDateOf(
        entry: JsonObject,
        timeZone: TimeZone = TimeZone.currentSystemDefault(),
    ): LocalDate? = entry.endpoint("start", timeZone)?.date

    /**
     * The hangoutLink comes first, followed by the uri of each video entry point, and distinct
     * keeps the first copy of any repeated URL.
     */
    private fun JsonObject.meetingLinks(): List<String> {
        val conference = obj("conferenceData")
        val entries = (conference?.get("entryPoints") as? JsonArray).orEmpty()
        val videoUrls = entries.mapNotNull { it as? JsonObject }
            .filter { it.string("entryPointType") == "video" }
            .mapNotNull { it.string("uri") }
        return (listOfNotNull(string("hangoutLink")) + videoUrls).distinct()
    }

    private fun JsonObject.reminders(): List<IcsAlarm> {
        val reminders = this["reminders"]?.jsonObject ?: return emptyList()
        val overrides = reminders["overrides"]?.jsonArray
            ?: return emptyList()
        // Only explicit overrides become alarms, and entries whose minutes are not an integer are
        // skipped. For example, minutes 10 gives an offset of -10, meaning ten minutes before the
        // start.
        return overrides.mapNotNull { raw ->
            val entry = raw as? JsonObject ?: return@mapNotNull null
            val minutes = entry["minutes"]?.jsonPrimitive
                ?.content
                ?.toIntOrNull()
                ?: return@mapNotNull null
            IcsAlarm(
                action = if (entry.string("method") == "email") {
                    IcsAlarmAction.Email
                } else {
                    IcsAlarmAction.Display
                },
                offsetMinutes = -minutes,
                anchor = IcsAlarmAnchor.Start,
            )
        }
    }

    /**
     * A date field wins over dateTime and gives a null time. A dateTime must parse as an Instant,
     * so a value it cannot parse yields null.
     */
    private fun JsonObject.endpoint(name: String, timeZone: TimeZone): EventMoment? {
        val value = this[name]?.jsonObject ?: return null
        value.string("date")?.let {
            return EventMoment(LocalDate.parse(it), null)
        }
        val dateTime = value.string("dateTime") ?: return null
        val local = runCatching {
            Instant.parse(dateTime).toLocalDateTime(timeZone)
        }.getOrNull() ?: return null
        return EventMoment(local.date, local.time)
    }

    /**
     * Only the first RRULE line is used, and a parser exception turns into null rather than
     * failing the event.
     */
    private fun List<String>.firstRRule(timeZone: TimeZone): IcsRRule? {
        val line = firstOrNull { it.startsWith("RRULE:", ignoreCase = true) }
            ?: return null
        return runCatching {
            IcsRRuleParser.parse(line.substringAfter(':'), timeZone)
        }.getOrNull()
    }

    private fun List<String>.datesFor(
        property: String,
        timeZone: TimeZone,
    ): List<LocalDate> = filter {
        it.startsWith("$property;", ignoreCase = true) ||
            it.startsWith("$property:", ignoreCase = true)
    }.flatMap { line ->
        val params = line.substringBefore(':').substringAfter(';', "")
        line.substringAfter(':').split(",").mapNotNull {
            IcsDateTime.parse(params, it, timeZone)?.date
        }
    }
}
