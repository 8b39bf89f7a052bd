/*
 * Reads and writes the values inside events. IcsDateTime.parse turns DATE and DATE-TIME text into
 * a local date and optional time in the caller's zone. IcsRRuleParser.parse turns an RRULE value
 * into an IcsRRule, and rruleText, icsDate and icsTime write such values back as text. UNTIL is
 * read through IcsDateTime.parse and only its date is kept, so when it is written again it takes
 * the event's time. DAYS and dayCode map two-letter weekday codes in both directions.
 */
package com.example.cal.ics

import com.example.cal.RuleOutput
import com.example.cal.WeekConfig
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** A DATE or DATE-TIME value, read into local [date] and [time] (null for a DATE). */
data class IcsDateTime(val date: LocalDate, val time: LocalTime?) {
    /** As an occurrence. */
    fun toRuleOutput(): RuleOutput = RuleOutput(date, time)

    companion object {
        // Eight digits alone form a DATE; DATE-TIME adds T, six more digits and an optional Z.
        private val DATE = Regex("^(\\d{4})(\\d{2})(\\d{2})$")
        private val DATE_TIME = Regex("^(\\d{4})(\\d{2})(\\d{2})T(\\d{2})(\\d{2})(\\d{2})(Z?)$")

        /**
         * Reads [value] with its property [params] (`VALUE=DATE`, `TZID=Europe/Paris`), giving
         * times in [timeZone]: UTC (`Z`) and zoned times are moved into it, floating ones kept.
         * Null when [value] is neither form.
         */
        fun parse(params: String, value: String, timeZone: TimeZone): IcsDateTime? {
            // DATE is tried first and carries no time. An impossible date, such as month 13, gives
            // null rather than throwing.
            val v = value.trim()
            DATE.matchEntire(v)?.let { m ->
                return runCatching { IcsDateTime(LocalDate(m.int(1), m.int(2), m.int(3)), null) }.getOrNull()
            }
            val m = DATE_TIME.matchEntire(v) ?: return null
            val local = runCatching {
                // A second of 60 is read as 59; any other field out of range gives null.
                LocalDateTime(m.int(1), m.int(2), m.int(3), m.int(4), m.int(5), minOf(m.int(6), 59))
            }.getOrNull() ?: return null
            // Quotes around the zone id are stripped because param returns the value exactly as
            // written.
            val tzid = param(params, "TZID")?.trim('"')
            // A trailing Z takes precedence over TZID. An unknown zone id is treated like no zone,
            // which leaves the time floating.
            val from = when {
                m.groupValues[7] == "Z" -> TimeZone.UTC
                tzid != null -> runCatching { TimeZone.of(tzid) }.getOrNull()
                else -> null
            }
            // Converting through an instant can change the date: 23:00Z read for a zone two hours
            // ahead gives 01:00 on the next day.
            val at = if (from == null) local else local.toInstant(from).toLocalDateTime(timeZone)
            return IcsDateTime(at.date, at.time)
        }

        private fun MatchResult.int(i: Int) = groupValues[i].toInt()

        /** The value of parameter [name] in [params] (`A=1;B=2`), or null. */
        internal fun param(params: String, name: String): String? =
            params.split(';').map { it.split('=', limit = 2) }
                .firstOrNull { it.size == 2 && it[0].trim().equals(name, ignoreCase = true) }?.get(1)
    }
}

/** Reads RRULE values. */
object IcsRRuleParser {
    /**
     * Two-letter weekday codes; dayCode looks them up in reverse.
     */
    private val DAYS = mapOf(
        "MO" to DayOfWeek.MONDAY, "TU" to DayOfWeek.TUESDAY, "WE" to DayOfWeek.WEDNESDAY, "TH" to DayOfWeek.THURSDAY,
        "FR" to DayOfWeek.FRIDAY, "SA" to DayOfWeek.SATURDAY, "SU" to DayOfWeek.SUNDAY,
    )
    /**
     * An optional signed ordinal of one or two digits, then the weekday code, matched after
     * upper-casing.
     */
    private val BY_DAY = Regex("^([+-]?\\d{1,2})?(MO|TU|WE|TH|FR|SA|SU)$")

    /** Reads [rruleValue] (`FREQ=WEEKLY;BYDAY=FR`, no `RRULE:`), UNTIL taken as a day in [timeZone]. Throws when broken. */
    fun parse(rruleValue: String, timeZone: TimeZone): IcsRRule {
        // A leading RRULE: is tolerated and empty parts are skipped. Keys are upper-cased and
        // values trimmed. A part without = throws, and when a key repeats, its last value wins.
        val parts = rruleValue.trim().removePrefix("RRULE:").split(';').filter { it.isNotBlank() }.associate { part ->
            val kv = part.split('=', limit = 2)
            require(kv.size == 2) { "Broken RRULE part '$part'" }
            kv[0].trim().uppercase() to kv[1].trim()
        }
        // FREQ must name an IcsFrequency, in any case, or the rule is rejected.
        val freq = parts["FREQ"]?.let { f -> IcsFrequency.entries.firstOrNull { it.name == f.uppercase() } }
            ?: throw IllegalArgumentException("RRULE without a known FREQ: '$rruleValue'")
        // Reads comma lists of integers, removing any leading +. A non-number throws
        // NumberFormatException, which is an IllegalArgumentException.
        fun ints(key: String) = parts[key]?.split(',')?.map { it.trim().removePrefix("+").toInt() }.orEmpty()
        val interval = parts["INTERVAL"]?.toInt() ?: 1
        // Without INTERVAL the rule repeats every period; zero or a negative value throws.
        require(interval > 0) { "INTERVAL must be positive" }
        return IcsRRule(
            freq = freq,
            interval = interval,
            until = parts["UNTIL"]?.let { u ->
                (IcsDateTime.parse("", u, timeZone) ?: throw IllegalArgumentException("Broken UNTIL '$u'")).date
            },
            count = parts["COUNT"]?.toInt(),
            byDay = parts["BYDAY"]?.split(',')?.map { entry ->
                val m = BY_DAY.matchEntire(entry.trim().uppercase()) ?: throw IllegalArgumentException("Broken BYDAY '$entry'")
                // +2 gives 2, -1 gives -1 and a missing ordinal gives null.
                ByDayEntry(m.groupValues[1].takeIf { it.isNotEmpty() }?.removePrefix("+")?.toInt(), DAYS.getValue(m.groupValues[2]))
            }.orEmpty(),
            byMonthDays = ints("BYMONTHDAY"),
            byMonths = ints("BYMONTH"),
            bySetPos = ints("BYSETPOS"),
            byWeekNos = ints("BYWEEKNO"),
            byEaster = ints("BYEASTER"),
            byYearDays = ints("BYYEARDAY"),
            byHours = ints("BYHOUR"),
            byMinutes = ints("BYMINUTE"),
            bySeconds = ints("BYSECOND"),
            wkst = parts["WKST"]?.let { DAYS[it.uppercase()] ?: throw IllegalArgumentException("Broken WKST '$it'") } ?: DayOfWeek.MONDAY,
        )
    }

    internal fun dayCode(day: DayOfWeek): String = DAYS.entries.first { it.value == day }.key
}

/** The week counting this rule asks for (its WKST). */
fun IcsRRule.toWeekConfig(): WeekConfig = WeekConfig(weekStart = wkst)

/**
 * The RRULE value (no `RRULE:`). UNTIL is a DATE for an all-day event ([time] null), else the
 * event's local [time] on that day.
 */
fun IcsRRule.toRRuleString(time: LocalTime?): String = rruleText(time, utc = false)

internal fun IcsRRule.rruleText(time: LocalTime?, utc: Boolean): String {
    // FREQ comes first and the other parts follow in a fixed order. INTERVAL=1 and WKST=MO are
    // left out because they are the defaults.
    val parts = mutableListOf("FREQ=${freq.name}")
    if (interval != 1) parts += "INTERVAL=$interval"
    fun list(key: String, values: List<Int>) {
        if (values.isNotEmpty()) parts += "$key=${values.joinToString(",")}"
    }
    list("BYMONTH", byMonths)
    list("BYWEEKNO", byWeekNos)
    list("BYYEARDAY", byYearDays)
    list("BYMONTHDAY", byMonthDays)
    if (byDay.isNotEmpty()) parts += "BYDAY=" + byDay.joinToString(",") { (it.ordinal?.toString() ?: "") + IcsRRuleParser.dayCode(it.dayOfWeek) }
    list("BYHOUR", byHours)
    list("BYMINUTE", byMinutes)
    list("BYSECOND", bySeconds)
    list("BYSETPOS", bySetPos)
    list("BYEASTER", byEaster)
    if (wkst != DayOfWeek.MONDAY) parts += "WKST=${IcsRRuleParser.dayCode(wkst)}"
    count?.let { parts += "COUNT=$it" }
    // UNTIL is written as a date alone when time is null, otherwise with the event's time. With a
    // time of 09:30 and utc set, the date is followed by T093000Z.
    until?.let { parts += "UNTIL=" + icsDate(it) + (time?.let { t -> "T" + icsTime(t) + if (utc) "Z" else "" } ?: "") }
    return parts.joinToString(";")
}

/**
 * Zero-padded YYYYMMDD, with the year padded to four digits.
 */
internal fun icsDate(date: LocalDate): String =
    "${date.year.toString().padStart(4, '0')}${date.month.number.toString().padStart(2, '0')}${date.day.toString().padStart(2, '0')}"

/**
 * Zero-padded HHMMSS, so 9:05 gives 090500.
 */
internal fun icsTime(time: LocalTime): String =
    "${time.hour.toString().padStart(2, '0')}${time.minute.toString().padStart(2, '0')}${time.second.toString().padStart(2, '0')}"
