/*
 * Converts recurrence rules between an IcsRRule and Graph recurrence JSON in both directions.
 * Inbound, toRRule maps the pattern type to a frequency with BYDAY, BYMONTHDAY, BYMONTH or
 * BYSETPOS parts, then applies the range as UNTIL or COUNT. Outbound, toGraph first rejects rules
 * with parts Graph lacks. It then fills RFC 5545 defaults from the start date, builds a pattern
 * for the frequency, and adds a range carrying the start date, time zone and end. Any builder that
 * cannot express its piece returns null, and that null reaches the caller. Shared helpers map
 * weekday names and the ordinal index words.
 */
package com.ralrazo.calendarsync

import com.example.cal.ics.ByDayEntry
import com.example.cal.ics.IcsFrequency
import com.example.cal.ics.IcsRRule
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import java.util.Locale

/**
 * Translates iCalendar recurrence rules into/out of the Microsoft Graph recurrence format.
 * Rules that Graph cannot represent are reported as unexpressible (`null`) rather than approximated.
 */
internal object MicrosoftRecurrence {

    /** Parses a Graph `recurrence` JSON object into an RRULE, or `null` if unrecognised. */
    fun toRRule(recurrence: JsonObject?): IcsRRule? {
        // A missing recurrence or pattern yields null, but a missing range is tolerated and leaves
        // the rule unbounded.
        val pattern = recurrence?.obj("pattern") ?: return null
        val base = patternToRRule(pattern) ?: return null
        return base.withRange(recurrence.obj("range"))
    }

    /**
     * Maps an RRULE to a Graph `recurrence` JSON object, or null when the rule cannot be expressed
     * in Graph's terms.
     */
    fun toGraph(rule: IcsRRule, start: LocalDate, timeZone: String): JsonObject? {
        // isExpressible must run first because relativePattern reads only the first BYDAY entry's
        // ordinal; it relies on the earlier check that every entry shares one ordinal.
        if (!isExpressible(rule)) return null
        val pattern = graphPattern(rule, start) ?: return null
        return buildJsonObject {
            put("pattern", pattern)
            put("range", graphRange(rule, start, timeZone))
        }
    }

    // --- Graph -> RRULE -------------------------------------------------------------------

    private fun patternToRRule(pattern: JsonObject): IcsRRule? {
        // A missing interval becomes 1, and zero or negative values are raised to 1.
        val interval = pattern.int("interval")?.coerceAtLeast(1) ?: 1
        val days = pattern.days()
        // An unknown or missing type fails the whole conversion. Weekly without firstDayOfWeek
        // defaults wkst to Sunday, while absolute types missing dayOfMonth or month get empty
        // lists rather than failing.
        return when (pattern.string("type")) {
            "daily" -> IcsRRule(IcsFrequency.DAILY, interval)
            "weekly" -> IcsRRule(
                freq = IcsFrequency.WEEKLY, interval = interval,
                byDay = days.map { ByDayEntry(dayOfWeek = it) },
                wkst = pattern.string("firstDayOfWeek")?.let(::dayFrom) ?: DayOfWeek.SUNDAY,
            )
            "absoluteMonthly" -> IcsRRule(
                freq = IcsFrequency.MONTHLY, interval = interval,
                byMonthDays = listOfNotNull(pattern.int("dayOfMonth")),
            )
            "absoluteYearly" -> IcsRRule(
                freq = IcsFrequency.YEARLY, interval = interval,
                byMonthDays = listOfNotNull(pattern.int("dayOfMonth")),
                byMonths = listOfNotNull(pattern.int("month")),
            )
            "relativeMonthly" -> relative(IcsFrequency.MONTHLY, interval, days, pattern.string("index"))
            "relativeYearly" -> relative(
                IcsFrequency.YEARLY, interval, days, pattern.string("index"),
            )?.copy(byMonths = listOfNotNull(pattern.int("month")))
            else -> null
        }
    }

    private fun relative(
        frequency: IcsFrequency, interval: Int, days: List<DayOfWeek>, index: String?,
    ): IcsRRule? {
        // A missing index counts as "first", and an unrecognised word fails the pattern.
        val ordinal = ordinalFrom(index ?: "first") ?: return null
        if (days.isEmpty()) return null
        // "second Tuesday" -> BYDAY=+2TU. Multiple days in one pattern still mean the same ordinal.
        return when {
            // A single day carries the ordinal inside its ByDayEntry. Several days move it to
            // BYSETPOS so it picks the nth of the combined set; for example, [SATURDAY, SUNDAY]
            // with "first" gives BYDAY=SA,SU;BYSETPOS=1.
            days.size == 1 -> IcsRRule(
                frequency, interval,
                byDay = listOf(ByDayEntry(ordinal = ordinal, dayOfWeek = days.single())),
            )
            else -> IcsRRule(
                frequency, interval,
                byDay = days.map { ByDayEntry(dayOfWeek = it) },
                bySetPos = listOf(ordinal),
            )
        }
    }

    /**
     * An endDate that LocalDate.parse rejects leaves until null instead of throwing. A numbered
     * range without numberOfOccurrences leaves count null.
     */
    private fun IcsRRule.withRange(range: JsonObject?): IcsRRule = when (range?.string("type")) {
        "endDate" -> copy(until = range.string("endDate")?.let { runCatching { LocalDate.parse(it) }.getOrNull() })
        "numbered" -> copy(count = range.int("numberOfOccurrences"))
        else -> this // "noEnd" or absent
    }

    /**
     * Non-primitive entries and names matching no DayOfWeek are dropped silently, and a missing
     * array yields an empty list.
     */
    private fun JsonObject.days(): List<DayOfWeek> =
        this["daysOfWeek"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.content?.let(::dayFrom) }.orEmpty()

    // --- RRULE -> Graph -------------------------------------------------------------------

    private fun isExpressible(rule: IcsRRule): Boolean {
        // Week numbers and Easter offsets have no Graph equivalent.
        if (rule.byWeekNos.isNotEmpty() || rule.byEaster.isNotEmpty()) return false
        // Graph's absolute patterns hold one dayOfMonth and one month.
        if (rule.byMonthDays.size > 1 || rule.byMonths.size > 1) return false
        // Only one ordinality axis per rule: several BYSETPOS values, or a by-month-day alongside
        // BYDAY, have no Graph equivalent.
        if (rule.bySetPos.size > 1) return false
        if (rule.byMonthDays.isNotEmpty() && rule.byDay.isNotEmpty()) return false
        // Graph applies one ordinal to all days; mixing ordinals (e.g. "1MO, -1FR") can't be built
        // from a single +-index without changing meaning.
        if (rule.byDay.map { it.ordinal }.toSet().size > 1) return false
        // Passing here does not guarantee a pattern, because the per-frequency builders can still
        // return null.
        return true
    }

    /**
     * Defaults are applied before building so a rule with no BY parts still maps; for example,
     * WEEKLY starting on a Wednesday becomes weekly on "wednesday".
     */
    private fun graphPattern(rule: IcsRRule, start: LocalDate): JsonObject? = when (rule.freq) {
        IcsFrequency.DAILY -> daily(rule)
        IcsFrequency.WEEKLY -> weekly(rule.withDefaultDay(start), rule.interval)
        IcsFrequency.MONTHLY -> monthly(rule.withDefaultMonthDay(start))
        IcsFrequency.YEARLY -> yearly(rule.withDefaultMonthDay(start).withDefaultMonth(start))
        IcsFrequency.HOURLY, IcsFrequency.MINUTELY, IcsFrequency.SECONDLY -> null // sub-daily
    }

    // RFC 5545 defaults for the implicit parts: the start date's weekday (weekly), the start's day
    // of month when there is no BYDAY either (monthly/yearly), and the start's month (yearly).
    private fun IcsRRule.withDefaultDay(start: LocalDate): IcsRRule =
        if (byDay.isEmpty()) copy(byDay = listOf(ByDayEntry(dayOfWeek = start.dayOfWeek))) else this

    /**
     * A day is filled only when there is no BYDAY, so a relative rule keeps its weekday form.
     */
    private fun IcsRRule.withDefaultMonthDay(start: LocalDate): IcsRRule =
        if (byDay.isEmpty() && byMonthDays.isEmpty()) copy(byMonthDays = listOf(start.day)) else this

    /**
     * start.month.number runs from 1 to 12, the same numbering Graph uses for month.
     */
    private fun IcsRRule.withDefaultMonth(start: LocalDate): IcsRRule =
        if (byMonths.isEmpty()) copy(byMonths = listOf(start.month.number)) else this

    private fun daily(rule: IcsRRule): JsonObject? {
        // Daily rules with month filters or ordinals have no Graph pattern.
        if (rule.byMonths.isNotEmpty() || rule.byMonthDays.isNotEmpty() || rule.hasOrdinal()) return null
        return when {
            rule.byDay.isEmpty() -> pattern("daily", rule.interval)
            // At interval 2, DAILY;BYDAY=MO,WE means every other day limited to those weekdays,
            // which no Graph pattern expresses, so null is returned.
            rule.interval == 1 -> weekly(rule, 1) // DAILY+BYDAY at interval 1 == weekly on those days
            else -> null
        }
    }

    /**
     * The interval is a parameter so daily can reuse this builder with 1.
     */
    private fun weekly(rule: IcsRRule, interval: Int): JsonObject? {
        // Ordinals or month filters would be lost in a plain weekly pattern.
        if (rule.byDay.isEmpty() || rule.hasOrdinal()) return null
        if (rule.byMonths.isNotEmpty() || rule.byMonthDays.isNotEmpty()) return null
        return pattern("weekly", interval) {
            put("daysOfWeek", rule.byDay.map { it.dayOfWeek }.daysJson())
            put("firstDayOfWeek", rule.wkst.graphName())
        }
    }

    private fun monthly(rule: IcsRRule): JsonObject? {
        if (rule.byMonths.isNotEmpty()) return null
        // A positive month day with no BYSETPOS becomes absoluteMonthly; for example,
        // BYMONTHDAY=15 gives dayOfMonth 15.
        rule.byMonthDay?.takeIf { it >= 1 && rule.bySetPos.isEmpty() }?.let {
            return pattern("absoluteMonthly", rule.interval) { put("dayOfMonth", it) }
        }
        // Negative month days, or a month day combined with BYSETPOS, fall through to here and are
        // rejected.
        if (rule.byMonthDay != null) return null
        return relativePattern("relativeMonthly", rule)
    }

    private fun yearly(rule: IcsRRule): JsonObject? {
        // Without a month, a yearly rule cannot be expressed.
        val month = rule.byMonth ?: return null
        rule.byMonthDay?.takeIf { it >= 1 && rule.bySetPos.isEmpty() }?.let {
            return pattern("absoluteYearly", rule.interval) {
                put("dayOfMonth", it)
                put("month", month)
            }
        }
        if (rule.byMonthDay != null) return null
        // The month is added by copying the relative pattern's entries into a new object, because
        // a built JsonObject cannot be changed.
        return relativePattern("relativeYearly", rule)?.let { p ->
            buildJsonObject { p.forEach { (k, v) -> put(k, v) }; put("month", month) }
        }
    }

    private fun relativePattern(type: String, rule: IcsRRule): JsonObject? {
        if (rule.byDay.isEmpty()) return null
        // The ordinal comes from the first BYDAY entry, or else from the sole BYSETPOS value. For
        // example, BYDAY=-1FR gives -1, which indexFrom maps to "last".
        val ordinal = rule.byDay.first().ordinal ?: rule.bySetPos.singleOrNull() ?: return null
        // An ordinal in both BYDAY and BYSETPOS cannot be written as one Graph index, so it is
        // rejected.
        if (rule.byDay.first().ordinal != null && rule.bySetPos.isNotEmpty()) return null
        // Only 1 to 4 and -1 have Graph names, so +5 or -2 returns null.
        val index = indexFrom(ordinal) ?: return null
        return pattern(type, rule.interval) {
            put("daysOfWeek", rule.byDay.map { it.dayOfWeek }.daysJson())
            put("index", index)
        }
    }

    /**
     * startDate and recurrenceTimeZone are always written, and the end type is chosen from UNTIL
     * first, then COUNT, else noEnd.
     */
    private fun graphRange(rule: IcsRRule, start: LocalDate, timeZone: String): JsonObject = buildJsonObject {
        put("startDate", start.toString())
        put("recurrenceTimeZone", timeZone)
        when {
            // When both UNTIL and COUNT are set, only UNTIL is emitted.
            rule.until != null -> { put("type", "endDate"); put("endDate", rule.until.toString()) }
            rule.count != null -> { put("type", "numbered"); put("numberOfOccurrences", rule.count) }
            else -> put("type", "noEnd")
        }
    }

    private fun pattern(type: String, interval: Int, details: JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject {
            put("type", type)
            // The interval is clamped again so no builder emits a value below 1.
            put("interval", interval.coerceAtLeast(1))
            details()
        }

    // --- shared helpers -------------------------------------------------------------------

    private fun IcsRRule.hasOrdinal(): Boolean = bySetPos.isNotEmpty() || byDay.any { it.ordinal != null }

    /**
     * Duplicate weekdays are written once, keeping first-seen order.
     */
    private fun List<DayOfWeek>.daysJson(): JsonArray = buildJsonArray { distinct().forEach { add(JsonPrimitive(it.graphName())) } }

    /**
     * Graph names such as "monday" come from lowercasing the enum name, and Locale.ROOT keeps the
     * result independent of the device locale.
     */
    private fun DayOfWeek.graphName(): String = name.lowercase(Locale.ROOT)

    /**
     * Matching ignores case, so "Monday" and "MONDAY" both resolve.
     */
    private fun dayFrom(name: String): DayOfWeek? = DayOfWeek.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /**
     * This one table serves both directions: word to ordinal when parsing, ordinal to word when
     * building.
     */
    private val indexes = mapOf("first" to 1, "second" to 2, "third" to 3, "fourth" to 4, "last" to -1)

    private fun ordinalFrom(index: String): Int? = indexes[index.lowercase(Locale.ROOT)]

    /**
     * This is a reverse lookup by value; the values are unique, so at most one key matches.
     */
    private fun indexFrom(ordinal: Int): String? = indexes.entries.firstOrNull { it.value == ordinal }?.key
}
