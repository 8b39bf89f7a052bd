/*
 * Turns iCalendar text into IcsEvent values. unfold joins folded lines and splits each into a
 * name, parameters and value. parse walks those lines, checks that every BEGIN has a matching END,
 * and hands the lines between each BEGIN:VEVENT and its END to event. event keeps the event's own
 * properties apart from its VALARM blocks. It reads dates through IcsDateTime.parse and repeat
 * rules through IcsRRuleParser, and moves zoned and UTC times into the caller's zone. Text values
 * pass through unescape before they are stored.
 */
package com.example.cal.ics

import com.example.cal.RuleOutput
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

/** Reads iCalendar (RFC 5545) text. */
object IcsCalendarParser {

    /** One content line: `NAME;PARAMS:VALUE`. */
    internal data class Line(val name: String, val params: String, val value: String)

    /**
     * One [IcsEvent] per VEVENT of [icsText], times given in [timeZone]. Throws
     * [IllegalArgumentException] for text that is not a calendar, or a VEVENT without a start.
     */
    fun parse(icsText: String, timeZone: TimeZone): List<IcsEvent> {
        val lines = unfold(icsText)
        /**
         * The first unfolded line must be BEGIN:VCALENDAR, with the value matched in any case;
         * unfold has already upper-cased names. Empty text or any other first line throws.
         */
        require(lines.firstOrNull()?.let { it.name == "BEGIN" && it.value.equals("VCALENDAR", true) } == true) { "Not an iCalendar text" }
        val events = mutableListOf<IcsEvent>()
        /**
         * Names of the open components, innermost last, upper-cased so that an END matches its
         * BEGIN in any case.
         */
        val stack = ArrayDeque<String>()
        /**
         * Lines of the VEVENT being read, or null outside one, so properties of the calendar
         * itself or of other components are dropped.
         */
        var current: MutableList<Line>? = null
        for (line in lines) {
            when (line.name) {
                "BEGIN" -> {
                    stack.addLast(line.value.uppercase())
                    // A VEVENT starts a fresh list. A BEGIN inside it, such as VALARM, is kept so
                    // that event can tell the alarm's lines apart.
                    if (line.value.equals("VEVENT", true)) current = mutableListOf()
                    else current?.add(line)
                }
                "END" -> {
                    // END must close the innermost open component, so END:VEVENT after a
                    // BEGIN:VALARM with no END:VALARM throws.
                    require(stack.removeLastOrNull() == line.value.uppercase()) { "END:${line.value} without its BEGIN" }
                    if (line.value.equals("VEVENT", true)) {
                        // The collected lines include nested components with their BEGIN and END
                        // lines, but not the VEVENT's own pair.
                        events += event(current!!, timeZone)
                        current = null
                    } else {
                        current?.add(line)
                    }
                }
                else -> current?.add(line)
            }
        }
        /**
         * Any component still open at the end of the text throws, and the message names the
         * innermost one.
         */
        require(stack.isEmpty()) { "Unclosed ${stack.lastOrNull()}" }
        return events
    }

    private fun event(lines: List<Line>, zone: TimeZone): IcsEvent {
        val own = mutableListOf<Line>()
        val alarms = mutableListOf<List<Line>>()
        var alarm: MutableList<Line>? = null
        // Depth counts nested BEGINs below the VEVENT. Only a VALARM opened at depth 1 collects
        // lines, and every line inside it, nested ones included, goes to that alarm. Lines of
        // other nested components are dropped.
        var depth = 0
        for (l in lines) {
            when {
                l.name == "BEGIN" -> {
                    depth++
                    if (depth == 1 && l.value.equals("VALARM", true)) alarm = mutableListOf()
                }
                l.name == "END" -> {
                    // Closing the top-level VALARM hands its lines on; an END at a deeper level
                    // only lowers the count.
                    if (depth == 1 && alarm != null) {
                        alarms += alarm
                        alarm = null
                    }
                    depth--
                }
                depth == 0 -> own += l
                else -> alarm?.add(l)
            }
        }
        // Only the first line of a name counts; later duplicates are ignored.
        fun first(name: String) = own.firstOrNull { it.name == name }
        val startLine = first("DTSTART") ?: throw IllegalArgumentException("A VEVENT without DTSTART")
        val start = IcsDateTime.parse(startLine.params, startLine.value, zone) ?: throw IllegalArgumentException("Broken DTSTART '${startLine.value}'")
        // A DATE start, which has no time, makes the event all-day.
        val allDay = start.time == null
        val endLine = first("DTEND")
        val end = endLine?.let { IcsDateTime.parse(it.params, it.value, zone) }
        val duration = first("DURATION")?.let { durationMinutes(it.value) }
        // Length in minutes: null for an all-day event; taken from DTEND when both ends carry a
        // time; otherwise taken from DURATION, or null. A DTEND that is a DATE under a timed start
        // falls back to DURATION.
        val minutes = when {
            allDay -> null
            end?.time != null -> {
                // Both ends become instants in the zone, so a span across a clock change counts
                // the minutes that actually pass. 09:00 to 10:30 gives 90.
                val a = LocalDateTime(start.date, start.time).toInstant(zone)
                val b = LocalDateTime(end.date, end.time).toInstant(zone)
                (b - a).inWholeMinutes.toInt()
            }
            else -> duration
        }
        // Exclusive end date: DTEND's date whenever DTEND is present. For an all-day event with
        // only DURATION, it is whole days with a minimum of one, so P2D (2880) adds 2 days and
        // PT1H (60 / 1440 = 0) still adds 1.
        val dtEnd = when {
            end != null -> end.date
            allDay && duration != null -> start.date.plus(maxOf(1, duration / 1440), DateTimeUnit.DAY)
            else -> null
        }
        val rrule = first("RRULE")?.let { IcsRRuleParser.parse(it.value, zone) }
        // Decides below whether an EXDATE given as a date alone removes whole days.
        val subDaily = rrule?.isSubDaily == true
        // Values of every line with that name, split on commas. PERIOD values (those containing
        // '/') and unreadable values are skipped.
        fun dates(name: String) = own.filter { it.name == name }.flatMap { l ->
            l.value.split(',').mapNotNull { v ->
                if ('/' in v) null else IcsDateTime.parse(l.params, v, zone)
            }
        }
        val ex = dates("EXDATE")
        val r = dates("RDATE")
        // UID and SUMMARY default to empty text. CATEGORIES are split on commas that no backslash
        // escapes and then unescaped, so A\,B,C gives A,B and C. alarm drops VALARMs without a
        // TRIGGER or with an unreadable one.
        return IcsEvent(
            uid = first("UID")?.value?.let(::unescape).orEmpty(),
            summary = first("SUMMARY")?.value?.let(::unescape).orEmpty(),
            dtStart = start.date,
            dtEnd = dtEnd,
            allDay = allDay,
            time = start.time,
            durationMinutes = minutes,
            location = first("LOCATION")?.value?.let(::unescape),
            description = first("DESCRIPTION")?.value?.let(::unescape),
            rrule = rrule,
            // A removed time of a series repeating within the day removes only that time.
            exDates = ex.filter { it.time == null || !subDaily }.map { it.date }.distinct(),
            rDates = r.map { it.date }.distinct(),
            // A date alone on a timed event means that date at the event's time.
            rOccurrences = r.map { RuleOutput(it.date, it.time ?: start.time) }.distinct(),
            exOccurrences = if (allDay) emptyList() else ex.map { RuleOutput(it.date, it.time ?: start.time) }.distinct(),
            exRules = own.filter { it.name == "EXRULE" }.map { IcsRRuleParser.parse(it.value, zone) },
            alarms = alarms.mapNotNull { alarm(it, zone, start) },
            categories = own.filter { it.name == "CATEGORIES" }.flatMap { splitEscaped(it.value) }.map(::unescape),
            url = first("URL")?.value,
            conferenceUrls = own.filter { it.name == "CONFERENCE" || it.name == "X-GOOGLE-CONFERENCE" }.map { it.value }.distinct(),
            // Zoned and UTC times were moved into [zone]; floating ones stay local.
            timeZone = if (allDay || (!startLine.value.endsWith("Z") && IcsDateTime.param(startLine.params, "TZID") == null)) null else zone.id,
        )
    }

    private fun alarm(lines: List<Line>, zone: TimeZone, start: IcsDateTime): IcsAlarm? {
        // A VALARM without a TRIGGER gives no alarm.
        val trigger = lines.firstOrNull { it.name == "TRIGGER" } ?: return null
        // A missing or unknown ACTION counts as Display.
        val action = when (lines.firstOrNull { it.name == "ACTION" }?.value?.uppercase()) {
            "AUDIO" -> IcsAlarmAction.Audio
            "EMAIL" -> IcsAlarmAction.Email
            else -> IcsAlarmAction.Display
        }
        // Only RELATED=END, in any case, anchors the alarm at the end; anything else, or no
        // parameter, anchors it at the start.
        val related = if (IcsDateTime.param(trigger.params, "RELATED").equals("END", true)) IcsAlarmAnchor.End else IcsAlarmAnchor.Start
        // The TRIGGER is first read as a relative DURATION, so -PT15M gives -15.
        val offset = durationMinutes(trigger.value) ?: run {
            // An absolute trigger: minutes from the start.
            val at = IcsDateTime.parse(trigger.params, trigger.value, zone) ?: return null
            // A DATE start or trigger counts from midnight. With a 10:00 start, an absolute
            // trigger at 09:45 on the same day gives -15.
            val a = LocalDateTime(start.date, start.time ?: kotlinx.datetime.LocalTime(0, 0)).toInstant(zone)
            val b = LocalDateTime(at.date, at.time ?: kotlinx.datetime.LocalTime(0, 0)).toInstant(zone)
            (b - a).inWholeMinutes.toInt()
        }
        return IcsAlarm(action, offset, related)
    }

    /**
     * Groups are 1 sign, 2 weeks, 3 days, 4 hours, 5 minutes and 6 seconds. Every part is
     * optional, so P alone matches and gives 0.
     */
    private val DURATION = Regex("^([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?$")

    /** Minutes of an iCalendar DURATION (`-PT15M`, `P1DT2H`), or null when it is not one. */
    internal fun durationMinutes(value: String): Int? {
        // Case and surrounding spaces are ignored.
        val m = DURATION.matchEntire(value.trim().uppercase()) ?: return null
        fun g(i: Int) = m.groupValues[i].ifEmpty { "0" }.toInt()
        // Seconds count only as whole minutes. P1DT2H gives 1440 + 120 = 1560, PT90S gives 1 and
        // PT30S gives 0.
        val total = g(2) * 7 * 1440 + g(3) * 1440 + g(4) * 60 + g(5) + g(6) / 60
        return if (m.groupValues[1] == "-") -total else total
    }

    /** The content lines of [text], folded lines joined, names upper-cased. */
    internal fun unfold(text: String): List<Line> {
        // CRLF, a lone CR and LF all end a line.
        val raw = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        val joined = mutableListOf<String>()
        for (l in raw) {
            // A line starting with one space or tab continues the previous line, minus that single
            // character. Other blank lines are dropped, and a continuation with nothing before it
            // stands as its own line.
            if ((l.startsWith(" ") || l.startsWith("\t")) && joined.isNotEmpty()) joined[joined.lastIndex] += l.substring(1)
            else if (l.isNotBlank()) joined += l
        }
        return joined.map { l ->
            val colon = valueStart(l)
            // Every kept line needs a colon with a name before it; otherwise the whole text is
            // rejected.
            require(colon > 0) { "Broken line '$l'" }
            val head = l.substring(0, colon)
            // The name ends at the first semicolon. The rest of the head, or empty text, is the
            // parameter string.
            val name = head.substringBefore(';').uppercase()
            Line(name, head.substringAfter(';', ""), l.substring(colon + 1))
        }
    }

    /** The index of the colon that starts the value, skipping quoted parameter values. */
    private fun valueStart(line: String): Int {
        // A colon between double quotes belongs to a parameter value, so in X;P="a:b":v the value
        // is v.
        var quoted = false
        line.forEachIndexed { i, c ->
            if (c == '"') quoted = !quoted
            if (c == ':' && !quoted) return i
        }
        return -1
    }

    /**
     * Splits on commas with no backslash right before them, then trims the parts and drops empty
     * ones. The escapes stay in place for unescape.
     */
    private fun splitEscaped(value: String): List<String> =
        value.split(Regex("(?<!\\\\),")).map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * A backslash before n or N becomes a newline. Before any other character it yields that
     * character, so \; gives ; and \\ gives one backslash. A backslash at the very end is kept.
     */
    internal fun unescape(text: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '\\' && i + 1 < text.length) {
                out.append(
                    when (val n = text[i + 1]) {
                        'n', 'N' -> '\n'
                        else -> n
                    },
                )
                i += 2
            } else {
                out.append(c)
                i++
            }
        }
        return out.toString()
    }

}
