/*
 * Exports a rule as iCalendar. translate evaluates the rule with an EventEngine up to the earlier
 * of horizon and endDate, optionally cut to occurrenceLimit, to get the expected dates. native
 * then tries to build an exact RRULE: it separates hand-picked dates, unwraps a lone group,
 * rejects time and duration bounds, turns `!date` clauses into EXDATEs and bare dates into RDATEs,
 * and maps the remaining pattern clauses through rruleFor. same replays that candidate through
 * toDslRules and a fresh EventEngine. Only an exact match is returned as NATIVE; anything else
 * falls back to listing the dates as RDATEs.
 */
package com.example.cal.ics

import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.WeekConfig
import com.example.cal.event.EventEngine
import com.example.cal.rules.SingleDateRule
import com.example.cal.rules.utils.GroupBounds
import com.example.cal.rules.utils.ManualDates
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/** Puts rules into iCalendar form. */
object DslToRRule {
    private const val DAYS = "Mon|Tue|Wed|Thu|Fri|Sat|Sun"
    private const val MONTHS = "Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec"
    private val TOKENS = DAYS.split('|')
    private val MONTH_TOKENS = MONTHS.split('|')
    private val CYCLE = Regex("^(Day|Weekly|Monthly|Yearly)(\\d*)$")
    private val WEEKDAY = Regex("^($DAYS|WD|WE)(\\d*)$")
    /**
     * Unlike the parser's forms, there is no by-week underscore and no missing-day suffix here. So
     * "2_Mon" or "31Month(CLAMP)" finds no RRULE and the dates are enumerated.
     */
    private val NTH = Regex("^(-?\\d+)($DAYS|WD|WE)(\\d*)$")
    private val MONTHDAY = Regex("^(-?\\d+)Month(\\d*)$")
    private val YEARDATE = Regex("^(\\d{1,2})($MONTHS)(\\d*)$")
    /**
     * For example, "-1__Fri__OF__Dec2" gives -1, Fri, Dec and interval 2; "2__Mon__OF__YEAR" gives
     * the second Monday of the year.
     */
    private val NTH_OF = Regex("^(-?\\d+)__($DAYS)__OF__(YEAR|(?:$MONTHS))(\\d*)$")
    /**
     * The selector is either a bracketed dotted list or a single token. For example,
     * "(Mon.Wed)__OF__WEEK10".
     */
    private val WEEK_OF = Regex("^(\\(?[A-Za-z.]+\\)?)__OF__WEEK(\\d{1,2})$")
    /**
     * For example, "LIMIT(Jun.Jul)" captures "Jun.Jul".
     */
    private val LIMIT = Regex("^LIMIT\\(((?:$MONTHS)(?:\\.(?:$MONTHS))*)\\)$")

    /**
     * [dslRule], starting on [startDate], as iCalendar: an RRULE with EXDATEs and RDATEs when it
     * has an exact one ([ExportFidelity.NATIVE]), else its occurrences up to [horizon] written
     * out ([ExportFidelity.ENUMERATED]). [endDate] becomes UNTIL and [occurrenceLimit] COUNT.
     * Sun times are worked out at [away] when given (where the phone is), else at [place].
     */
    fun translate(
        dslRule: String,
        startDate: LocalDate,
        horizon: LocalDate,
        weekConfig: WeekConfig = WeekConfig(),
        categoryDateProvider: CategoryDateProvider = CategoryDateProvider.Empty,
        endDate: LocalDate? = null,
        occurrenceLimit: Int? = null,
        place: GeoPoint? = null,
        away: GeoPoint? = null,
    ): RecurrenceExport {
        // horizon is never null, so the list is never empty and min cannot throw.
        val last = listOfNotNull(horizon, endDate).min()
        // The expected dates use the away place when one is given. The replay in same builds its
        // engine without any place.
        val engine = EventEngine(
            "", splitTopLevel(dslRule), startDate, place = away ?: place, weekConfig = weekConfig,
            categoryDateProvider = categoryDateProvider,
        )
        // occurrenceLimit keeps only the first that many days, to match how COUNT cuts an RRULE.
        val expected = engine.occurrencesBetween(startDate, last).let { if (occurrenceLimit != null) it.take(occurrenceLimit) else it }
        // A native export is used only when replaying it gives exactly the expected dates.
        // Otherwise control falls through to enumeration.
        native(dslRule, startDate, horizon, weekConfig, endDate, occurrenceLimit)
            ?.takeIf { same(it, expected, last, weekConfig) }
            ?.let { return it }
        // The first occurrence becomes DTSTART and every later one an RDATE. With no occurrences
        // at all, startDate is used.
        return RecurrenceExport(
            dtStart = expected.firstOrNull() ?: startDate,
            rrule = null,
            exDates = emptyList(),
            rDates = expected.drop(1),
            horizon = horizon,
            fidelity = ExportFidelity.ENUMERATED,
            notes = listOf("'$dslRule' has no repeat another calendar can hold, so its occurrences to $horizon were written out"),
        )
    }

    /**
     * Whether [export], read as iCalendar reads it (the RRULE's instances up to UNTIL and COUNT,
     * less the EXDATEs, plus the RDATEs), gives exactly [expected] up to [last].
     */
    private fun same(export: RecurrenceExport, expected: List<LocalDate>, last: LocalDate, weekConfig: WeekConfig): Boolean = runCatching {
        val rule = export.rrule
        // With no RRULE, the instances are just DTSTART, and the RDATEs are added below.
        val instances = if (rule == null) listOf(export.dtStart) else {
            // The replay stops at the earlier of last and the RRULE's own UNTIL.
            val until = listOfNotNull(last, rule.until).min()
            val all = EventEngine("", rule.toDslRules(weekConfig = weekConfig), export.dtStart, weekConfig = weekConfig)
                .occurrencesBetween(export.dtStart, until)
            // COUNT is applied after evaluating up to until, so it counts from DTSTART.
            if (rule.count != null) all.take(rule.count) else all
        }
        // EXDATEs are removed before RDATEs are added, and anything past last is dropped. The
        // result is deduplicated and sorted, as the engine's output is.
        val got = (instances - export.exDates.toSet() + export.rDates).filter { it <= last }.distinct().sorted()
        // Any exception during the replay gives false through getOrDefault, and that leads to
        // enumeration.
        got == expected
    }.getOrDefault(false)

    private fun native(
        dslRule: String,
        startDate: LocalDate,
        horizon: LocalDate,
        weekConfig: WeekConfig,
        endDate: LocalDate?,
        occurrenceLimit: Int?,
    ): RecurrenceExport? {
        // The hand-picked dates come back as manualClauses and are appended below as ordinary
        // clauses.
        val split = ManualDates.split(dslRule)
        var clauses = splitTopLevel(split.pattern)
        var bounds = GroupBounds.read(clauses)
        val single = clauses.singleOrNull()
        // A rule that is one bracketed group is unwrapped one level, so the group's own bounds are
        // the ones read.
        if (single != null && GroupBounds.isGroup(single)) {
            clauses = splitTopLevel(GroupBounds.inner(single))
            bounds = GroupBounds.read(clauses)
        }
        // Start and end times and durations make the export fall back to enumeration.
        if (bounds.startTime != null || bounds.endTime != null || bounds.duration != null) return null
        clauses = clauses.filterNot { GroupBounds.isBound(it) } + split.manualClauses
        val (excluded, kept) = clauses.partition { it.startsWith("!") }
        // Every exclusion must be a bare `!YYYY-MM-DD`. For example, "!Sat" gives null.
        if (excluded.any { !SingleDateRule.matches(it.substring(1)) }) return null
        // Bare date clauses become RDATEs; all others must form the RRULE.
        val (added, pattern) = kept.partition { SingleDateRule.matches(it) }
        val exDates = excluded.map { LocalDate.parse(it.substring(1)) }
        val rDates = added.map { LocalDate.parse(it) }
        // The later of the series start and a bound start wins, and so do the earliest end and the
        // smallest count.
        val start = maxOf(startDate, bounds.start ?: startDate)
        val until = listOfNotNull(endDate, bounds.end).minOrNull()
        val count = listOfNotNull(occurrenceLimit, bounds.count).minOrNull()
        if (pattern.isEmpty()) {
            // With only dates, RDATEs minus EXDATEs on or after start are kept. The first becomes
            // DTSTART and the rest RDATEs; if none remain, there is no native form.
            val dates = (rDates - exDates.toSet()).filter { it >= start }.sorted()
            val first = dates.firstOrNull() ?: return null
            return RecurrenceExport(first, null, emptyList(), dates.drop(1), horizon, ExportFidelity.NATIVE)
        }
        // The pattern must map to a single RRULE, and only then are UNTIL and COUNT attached.
        val rule = rruleFor(pattern, weekConfig)?.copy(until = until, count = count) ?: return null
        val dtStart = runCatching {
            // DTSTART is the RRULE's own first occurrence on or after start. It comes from
            // replaying the rule as DSL, within nextOccurrence's ten-year search; a failure or no
            // occurrence gives null.
            EventEngine("", rule.toDslRules(weekConfig = weekConfig), start, weekConfig = weekConfig).nextOccurrence(start)
        }.getOrNull() ?: return null
        // Cycles fire on the series' start, so their RRULE must start there too.
        if (pattern.any { CYCLE.matches(it) } && dtStart != start) return null
        // EXDATEs before DTSTART are dropped; the RDATEs are only sorted.
        return RecurrenceExport(dtStart, rule, exDates.filter { it >= dtStart }.sorted(), rDates.sorted(), horizon, ExportFidelity.NATIVE)
    }

    /** One RRULE giving all of [clauses], or null when there is none. */
    private fun rruleFor(clauses: List<String>, weekConfig: WeekConfig): IcsRRule? {
        val limits = clauses.filter { LIMIT.matches(it) }
        val body = clauses - limits.toSet()
        // There must be at least one non-LIMIT clause and at most one LIMIT.
        if (body.isEmpty() || limits.size > 1) return null
        // Month tokens become 1-based numbers. For example, "LIMIT(Jun.Jul)" gives [6, 7].
        val months = limits.singleOrNull()?.let { LIMIT.matchEntire(it)!!.groupValues[1].split('.').map { m -> MONTH_TOKENS.indexOf(m) + 1 } }.orEmpty()
        // An empty suffix means 1; the regexes allow only digits here.
        fun interval(text: String) = text.ifEmpty { "1" }.toInt()
        fun days(token: String): List<DayOfWeek> = when (token) {
            "WD" -> DayOfWeek.entries.take(5)
            "WE" -> DayOfWeek.entries.drop(5)
            else -> listOf(DayOfWeek.entries[TOKENS.indexOf(token)])
        }
        // The branches are tried in order and the first that fits all clauses decides the rule; no
        // fit gives null.
        val rule: IcsRRule = when {
            // For example, "Monthly3" gives FREQ=MONTHLY;INTERVAL=3.
            body.size == 1 && CYCLE.matches(body[0]) -> {
                val m = CYCLE.matchEntire(body[0])!!
                val freq = when (m.groupValues[1]) {
                    "Day" -> IcsFrequency.DAILY
                    "Weekly" -> IcsFrequency.WEEKLY
                    "Monthly" -> IcsFrequency.MONTHLY
                    else -> IcsFrequency.YEARLY
                }
                IcsRRule(freq, interval(m.groupValues[2]))
            }
            body.all { WEEKDAY.matches(it) } -> {
                val ms = body.map { WEEKDAY.matchEntire(it)!! }
                // Weekday clauses merge only when they share an interval. "Mon2, Thu2" gives
                // WEEKLY;INTERVAL=2;BYDAY=MO,TH, while "Mon, Thu2" gives null.
                val n = ms.map { interval(it.groupValues[2]) }.distinct().singleOrNull() ?: return null
                IcsRRule(IcsFrequency.WEEKLY, n, byDay = ms.flatMap { days(it.groupValues[1]) }.distinct().sorted().map { ByDayEntry(dayOfWeek = it) })
            }
            body.all { MONTHDAY.matches(it) } -> {
                val ms = body.map { MONTHDAY.matchEntire(it)!! }
                val n = ms.map { interval(it.groupValues[2]) }.distinct().singleOrNull() ?: return null
                // Negative days keep their sign; for example, "-1Month" gives BYMONTHDAY=-1.
                IcsRRule(IcsFrequency.MONTHLY, n, byMonthDays = ms.map { it.groupValues[1].toInt() })
            }
            body.all { NTH.matches(it) } -> {
                val ms = body.map { NTH.matchEntire(it)!! }
                val n = ms.map { interval(it.groupValues[3]) }.distinct().singleOrNull() ?: return null
                // The clauses whose day token is WD or WE, the only two-letter tokens.
                val sets = ms.filter { it.groupValues[2].length == 2 }
                when {
                    // Each single-day clause becomes an ordinal BYDAY. For example, "2Mon, -1Fri"
                    // gives BYDAY=2MO,-1FR.
                    sets.isEmpty() -> IcsRRule(IcsFrequency.MONTHLY, n, byDay = ms.map { ByDayEntry(it.groupValues[1].toInt(), days(it.groupValues[2]).single()) })
                    // A lone WD or WE clause becomes a day set with BYSETPOS. For example, "-1WD"
                    // gives BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1.
                    ms.size == 1 -> IcsRRule(
                        IcsFrequency.MONTHLY, n, byDay = days(ms[0].groupValues[2]).map { ByDayEntry(dayOfWeek = it) },
                        bySetPos = listOf(ms[0].groupValues[1].toInt()),
                    )
                    else -> return null
                }
            }
            body.all { YEARDATE.matches(it) } -> {
                val ms = body.map { YEARDATE.matchEntire(it)!! }
                val n = ms.map { interval(it.groupValues[3]) }.distinct().singleOrNull() ?: return null
                // Year dates must share both interval and day number. For example, "1Jan, 1Jul"
                // gives BYMONTHDAY=1;BYMONTH=1,7, while "1Jan, 2Jul" gives null.
                val day = ms.map { it.groupValues[1].toInt() }.distinct().singleOrNull() ?: return null
                // A LIMIT cannot be combined with year dates, nor with the nth-of forms below.
                if (months.isNotEmpty()) return null
                IcsRRule(IcsFrequency.YEARLY, n, byMonthDays = listOf(day), byMonths = ms.map { MONTH_TOKENS.indexOf(it.groupValues[2]) + 1 })
            }
            body.size == 1 && NTH_OF.matches(body[0]) -> {
                val m = NTH_OF.matchEntire(body[0])!!
                if (months.isNotEmpty()) return null
                val entry = ByDayEntry(m.groupValues[1].toInt(), days(m.groupValues[2]).single())
                if (m.groupValues[3] == "YEAR") {
                    // An interval suffix after YEAR has no RRULE here. A plain one gives, for
                    // example, YEARLY;BYDAY=2MO for "2__Mon__OF__YEAR".
                    if (m.groupValues[4].isNotEmpty()) return null
                    IcsRRule(IcsFrequency.YEARLY, byDay = listOf(entry))
                } else {
                    // For example, "-1__Fri__OF__Dec" gives YEARLY;BYDAY=-1FR;BYMONTH=12.
                    IcsRRule(IcsFrequency.YEARLY, interval(m.groupValues[4]), byDay = listOf(entry), byMonths = listOf(MONTH_TOKENS.indexOf(m.groupValues[3]) + 1))
                }
            }
            body.size == 1 && WEEK_OF.matches(body[0]) -> {
                val m = WEEK_OF.matchEntire(body[0])!!
                val tokens = m.groupValues[1].removePrefix("(").removeSuffix(")").split('.')
                // Only weekday tokens, WD, WE and Day are allowed; any other selector word gives
                // null.
                if (tokens.any { it != "WD" && it != "WE" && it !in TOKENS && it != "Day" }) return null
                // Day stands for all seven days, and the result is deduplicated and sorted Monday
                // first.
                val all = tokens.flatMap { if (it == "Day") DayOfWeek.entries else days(it) }.distinct().sorted()
                IcsRRule(IcsFrequency.YEARLY, byDay = all.map { ByDayEntry(dayOfWeek = it) }, byWeekNos = listOf(m.groupValues[2].toInt()))
            }
            else -> return null
        }
        // LIMIT months fill BYMONTH only when the branch set none, and WKST always follows
        // weekConfig.
        return rule.copy(byMonths = rule.byMonths.ifEmpty { months }, wkst = weekConfig.weekStart)
    }
}
