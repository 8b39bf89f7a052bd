/*
 * Turns IcsEvent values back into iCalendar text. write puts out the calendar header, then one
 * VTIMEZONE block for each named zone used by a timed event, then the lines event builds for each
 * event. It folds every line to 75 octets and ends it with CRLF. For each event, event picks
 * between DATE, UTC, TZID and floating forms through its local stamp helper and derives DTEND from
 * the duration. It then writes the repeat rules, the removed and added dates, and the alarms.
 */
package com.example.cal.ics

import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration.Companion.minutes

/** Writes iCalendar (RFC 5545) text. */
object IcsCalendarWriter {
    /**
     * The PRODID value of every calendar written here.
     */
    private const val PRODUCT = "-//com.example.cal//Rule engine//EN"

    /**
     * A VCALENDAR holding [events], each stamped [dtStampUtc]. Times are written as UTC when an
     * event's [IcsEvent.timeZone] is `"UTC"`, with a TZID when it names another zone, else as
     * local (floating) times.
     */
    fun write(events: List<IcsEvent>, dtStampUtc: LocalDateTime): String {
        val out = mutableListOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:$PRODUCT", "CALSCALE:GREGORIAN")
        // Zone blocks come before the events. All-day, UTC and floating events need none, and each
        // zone id is written once.
        events.filter { !it.allDay }.mapNotNull { it.timeZone }.filter { it != "UTC" }.distinct()
            .forEach { out += IcsTimeZones.block(it) }
        for (e in events) out += event(e, dtStampUtc)
        out += "END:VCALENDAR"
        // Every line is folded and then ends with CRLF, the last line included.
        return out.joinToString("") { fold(it) + "\r\n" }
    }

    private fun event(e: IcsEvent, stamp: LocalDateTime): List<String> {
        // DTSTAMP is always written with Z, so dtStampUtc must already be in UTC.
        val lines = mutableListOf("BEGIN:VEVENT", "UID:${escape(e.uid)}", "DTSTAMP:${icsDate(stamp.date)}T${icsTime(stamp.time)}Z")
        val utc = e.timeZone == "UTC"
        // A TZID is written only for timed events whose zone is neither null nor UTC.
        val tzid = e.timeZone?.takeIf { !utc && !e.allDay }
        // Formats one date property. It writes a DATE when the event is all-day or the entry has
        // no time. Otherwise it writes the date and time with a TZID, with a Z for UTC, or bare
        // for floating times.
        fun stamp(name: String, at: RuleOutput): String = when {
            e.allDay || at.time == null -> "$name;VALUE=DATE:${icsDate(at.date)}"
            tzid != null -> "$name;TZID=$tzid:${icsDate(at.date)}T${icsTime(at.time)}"
            else -> "$name:${icsDate(at.date)}T${icsTime(at.time)}${if (utc) "Z" else ""}"
        }
        val time = if (e.allDay) null else e.time
        lines += stamp("DTSTART", RuleOutput(e.dtStart, time))
        when {
            e.allDay -> e.dtEnd?.let { lines += "DTEND;VALUE=DATE:${icsDate(it)}" }
            // A timed event gets a DTEND only when it has a duration; without one, no end is
            // written.
            time != null && e.durationMinutes != null -> {
                // The end is counted in the event's zone, so clock changes are respected. Floating
                // times and unknown zone ids are counted in UTC. 23:30 plus 90 minutes gives 01:00
                // on the next day.
                val zone = if (utc) TimeZone.UTC else tzid?.let { runCatching { TimeZone.of(it) }.getOrNull() } ?: TimeZone.UTC
                val end = LocalDateTime(e.dtStart, time).toInstant(zone).plus(e.durationMinutes.minutes).toLocalDateTime(zone)
                lines += stamp("DTEND", RuleOutput(end.date, end.time))
            }
        }
        lines += "SUMMARY:${escape(e.summary)}"
        e.description?.let { lines += "DESCRIPTION:${escape(it)}" }
        e.location?.let { lines += "LOCATION:${escape(it)}" }
        e.url?.let { lines += "URL:$it" }
        if (e.categories.isNotEmpty()) lines += "CATEGORIES:" + e.categories.joinToString(",") { escape(it) }
        e.conferenceUrls.forEach { lines += "CONFERENCE;VALUE=URI:$it" }
        // UNTIL carries the event's time, with a Z for UTC events.
        e.rrule?.let { lines += "RRULE:" + it.rruleText(time, utc) }
        e.exRules.forEach { lines += "EXRULE:" + it.rruleText(time, utc) }
        // Whole removed days are written at the event's time, if it has one, and merged with the
        // timed removals. Each distinct entry gets its own EXDATE line.
        val removed = (e.exDates.map { RuleOutput(it, time) } + e.exOccurrences).distinct()
        removed.forEach { lines += stamp("EXDATE", it) }
        // A date added with its own time stands in rOccurrences too; it is not added again at the event's time.
        val added = (e.rDates.filter { d -> e.rOccurrences.none { it.date == d && it.time != null } }.map { RuleOutput(it, time) } + e.rOccurrences).distinct()
        // One RDATE line per added entry.
        added.forEach { lines += stamp("RDATE", it) }
        for (a in e.alarms) {
            lines += "BEGIN:VALARM"
            lines += "ACTION:${a.action.name.uppercase()}"
            // RELATED=END is written only for end anchors; start is the default and is left out.
            lines += "TRIGGER" + (if (a.anchor == IcsAlarmAnchor.End) ";RELATED=END" else "") + ":" + duration(a.offsetMinutes)
            // Display and Email alarms carry the event summary as DESCRIPTION; Email alarms carry
            // it as SUMMARY too.
            if (a.action != IcsAlarmAction.Audio) lines += "DESCRIPTION:${escape(e.summary)}"
            if (a.action == IcsAlarmAction.Email) lines += "SUMMARY:${escape(e.summary)}"
            lines += "END:VALARM"
        }
        lines += "END:VEVENT"
        return lines
    }

    /** `PT90M`, `-PT15M`, `P1D`. */
    private fun duration(minutes: Int): String {
        val sign = if (minutes < 0) "-" else ""
        val m = kotlin.math.abs(minutes)
        // Whole days use the day form and everything else uses minutes. 2880 gives P2D, -15 gives
        // -PT15M, 90 gives PT90M and 0 gives PT0M.
        return if (m != 0 && m % 1440 == 0) "${sign}P${m / 1440}D" else "${sign}PT${m}M"
    }

    /**
     * Backslashes are doubled first so that the escapes added afterwards are not doubled again.
     * CRLF is replaced before LF so that one line break becomes one \n.
     */
    private fun escape(text: String): String =
        text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n")

    /** Folds a content line at 75 octets. */
    private fun fold(line: String): String {
        val bytes = line.toByteArray(Charsets.UTF_8)
        if (bytes.size <= 75) return line
        val out = StringBuilder()
        var count = 0
        var limit = 75
        var i = 0
        while (i < line.length) {
            // A surrogate pair is taken as one piece, so a character is never cut in two.
            val end = if (line[i].isHighSurrogate() && i + 1 < line.length && line[i + 1].isLowSurrogate()) i + 2 else i + 1
            val ch = line.substring(i, end)
            i = end
            val size = ch.toByteArray(Charsets.UTF_8).size
            // The line breaks before any character that would pass the limit. The first line holds
            // 75 octets and each continuation holds 74 after its leading space, so a 200-octet
            // ASCII line splits into 75, 74 and 51.
            if (count + size > limit) {
                out.append("\r\n ")
                count = 0
                limit = 74
            }
            out.append(ch)
            count += size
        }
        return out.toString()
    }

}
