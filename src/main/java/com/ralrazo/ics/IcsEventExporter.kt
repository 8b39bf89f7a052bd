package com.ralrazo.ics

import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.helper_extensions.LocalDateTimeHelper
import com.ralrazo.models.EventSeries
import com.ralrazo.models.composedName
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.isPointInTime
import com.ralrazo.models.repeatsWithinDay
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.models.startOn
import com.ralrazo.models.time
import com.example.cal.CategoryDateProvider
import com.example.cal.WeekConfig
import com.example.cal.ics.DslToRRule
import com.example.cal.ics.ExportFidelity
import com.example.cal.ics.IcsCalendarWriter
import com.example.cal.ics.IcsEvent
import com.example.cal.ics.IcsFrequency
import com.example.cal.ics.IcsRRule
import com.example.cal.ics.IcsTimeRuleJoin
import com.example.cal.ics.RecurrenceExport
import com.example.cal.rules.SunRule
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * The most events one series may become; [toIcsExports] fails rather than
 * return more.
 */
public const val MAX_EVENTS_PER_SERIES: Int = 96

private const val SECONDS_PER_DAY: Long = 86400L

/**
 * This zone id is written on every chain event.
 */
private const val UTC: String = "UTC"

/**
 * Translate this series into an RFC 5545 event, its DSL rule turned into
 * `RRULE` / `RDATE` / `EXDATE` by [DslToRRule].
 *
 * Returns the [IcsEvent] inside [IcsExport.event], together with the
 * [RecurrenceExport] that tells how faithfully the rule was translated. To
 * persist exports, call [toIcsText].
 *
 * The horizon of the translation is [exportWindow] past the later of the
 * series' start date and [today]. A rule that follows the sun is written out
 * occurrence by occurrence instead.
 *
 * [weekConfig] and [categoryDateProvider] are forwarded to [DslToRRule].
 */
public fun EventSeries.toIcsExport(
    description: String? = null,
    exportWindow: kotlinx.datetime.DatePeriod = kotlinx.datetime.DatePeriod(years = 1),
    today: kotlinx.datetime.LocalDate = LocalDateTimeHelper.now().date,
    weekConfig: WeekConfig = WeekConfig(),
    categoryDateProvider: CategoryDateProvider = CoreRuleOccurrenceExpander.providerFor(this),
): IcsExport {
    // Without a time zone parameter, the sun path here uses the system default zone.
    if (SunRule.appearsIn(dslRule)) return skyExport(description, exportWindow, today, TimeZone.currentSystemDefault())
    // The window runs from the later of the start date and today, so a series starting in the
    // future still gets a full window.
    val horizon = maxOf(startDate, today).plus(exportWindow)
    val recurrence = DslToRRule.translate(
        dslRule, startDate, horizon,
        weekConfig, categoryDateProvider,
        endDate = endDate,
        occurrenceLimit = occurrenceLimit,
        place = CoreRuleOccurrenceExpander.placeOf(this),
        away = CoreRuleOccurrenceExpander.awayFor(this),
    )
    return IcsExport(event = toIcsEvent(recurrence, description), recurrence = recurrence)
}

/**
 * As [toIcsExport], but a series that repeats within a day may become more
 * than one event, since an `RRULE` carries only one clock time:
 *
 * - a [SubDailyShape.Window] becomes one event per tick of the window, each
 *   on the days its day rule gives;
 * - a [SubDailyShape.Chain] without an occurrence limit becomes one event per
 *   start within the chain's cycle, each repeating every cycle;
 * - any other shape is written out occurrence by occurrence up to the horizon
 *   ([ExportFidelity.ENUMERATED]), one event per clock time.
 *
 * Throws when the result would be more than [MAX_EVENTS_PER_SERIES] events.
 */
public fun EventSeries.toIcsExports(
    description: String? = null,
    exportWindow: kotlinx.datetime.DatePeriod = kotlinx.datetime.DatePeriod(years = 1),
    today: kotlinx.datetime.LocalDate = LocalDateTimeHelper.now().date,
    weekConfig: WeekConfig = WeekConfig(),
    categoryDateProvider: CategoryDateProvider = CoreRuleOccurrenceExpander.providerFor(this),
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): List<IcsExport> {
    // The sun check comes before the within-day check, so a sun-following rule is always exported
    // as a single event.
    if (SunRule.appearsIn(dslRule)) return listOf(skyExport(description, exportWindow, today, timeZone))
    if (!repeatsWithinDay) {
        return listOf(toIcsExport(description, exportWindow, today, weekConfig, categoryDateProvider))
    }
    val shape = SubDailyShape.of(dslRule)
    val exports = when {
        shape is SubDailyShape.Window ->
            windowExports(shape, description, exportWindow, today, weekConfig, categoryDateProvider)
        // A chain with an occurrence limit is enumerated instead. Per-start rules would each apply
        // the limit separately rather than share one count.
        shape is SubDailyShape.Chain && occurrenceLimit == null ->
            chainExports(shape, description, exportWindow, today, timeZone)
        else -> enumeratedExports(description, exportWindow, today, timeZone)
    }
    // The limit is checked only after all exports are built. Exceeding it throws
    // IllegalStateException.
    check(exports.size <= MAX_EVENTS_PER_SERIES) {
        "it repeats at ${exports.size} different times; at most $MAX_EVENTS_PER_SERIES events are exported " +
            "for one series"
    }
    return exports
}

/**
 * A series that follows the sun has no fixed clock time, so its concrete
 * occurrences from the later of its start date and [today] up to the horizon
 * are written out: the first as the event's start, the rest alongside it.
 * Fails when no occurrence has a time.
 */
private fun EventSeries.skyExport(
    description: String?,
    exportWindow: kotlinx.datetime.DatePeriod,
    today: kotlinx.datetime.LocalDate,
    timeZone: TimeZone,
): IcsExport {
    val horizon = maxOf(startDate, today).plus(exportWindow)
    // Unlike the enumerated path, expansion begins at the later of the start date and today, so
    // past occurrences are not written. Occurrences without a time are dropped.
    val occurrences = CoreRuleOccurrenceExpander.expandOccurrences(this, maxOf(startDate, today), horizon, timeZone)
        .filter { it.time != null }
    if (occurrences.isEmpty()) {
        error(
            "it follows the sun and has no times to send: no place to work them out for, or none before " +
                "$horizon",
        )
    }
    // The first occurrence becomes the event's start. Only the rest are listed as further
    // occurrences, so it is not written twice.
    val first = occurrences.first()
    val recurrence = RecurrenceExport(
        dtStart = first.date,
        rrule = null,
        exDates = emptyList(),
        rDates = emptyList(),
        horizon = horizon,
        fidelity = ExportFidelity.ENUMERATED,
        notes = listOf(
            "'$dslRule' follows the sun, so its times from ${first.date} to $horizon were written out",
        ),
    )
    return IcsExport(
        event = IcsEvent(
            uid = id,
            summary = composedName,
            dtStart = first.date,
            dtEnd = null,
            allDay = false,
            rrule = null,
            description = description,
            time = first.time,
            durationMinutes = duration.toTotalMinutes(),
            location = location?.displayText,
            rOccurrences = occurrences.drop(1),
        ),
        recurrence = recurrence,
    )
}

private fun EventSeries.windowExports(
    shape: SubDailyShape.Window,
    description: String?,
    exportWindow: kotlinx.datetime.DatePeriod,
    today: kotlinx.datetime.LocalDate,
    weekConfig: WeekConfig,
    categoryDateProvider: CategoryDateProvider,
): List<IcsExport> {
    // The day rule alone gives the days; every tick of the window becomes its
    // own event on them.
    val forOccurrences = copy(
        dslRule = shape.dayRule,
    ).toIcsExport(description, exportWindow, today, weekConfig, categoryDateProvider)
    // All tick events share the day rule's recurrence, and each carries its own extra and excluded
    // dates.
    return shape.window.times().map { tick ->
        val perTick = shape.single.filter { it.second.time == tick }
        val event = forOccurrences.event.copy(
            uid = IcsTimeRuleJoin.uidFor(id, tick),
            time = tick,
            // Entries marked `true` are excluded on this tick, the others added.
            exDates = forOccurrences.event.exDates + perTick.filter { it.first }.map { it.second.date },
            rDates = forOccurrences.event.rDates + perTick.filterNot { it.first }.map { it.second.date },
        )
        IcsExport(event, forOccurrences.recurrence)
    }
}

/**
 * Events for a continuous chain of ticks a fixed step apart.
 *
 * The chain's cycle is the least number of whole days after which its ticks
 * fall at the same times again. Each start within the first cycle, counted
 * from the series' start date and time, becomes one event in UTC repeating
 * `FREQ=DAILY;INTERVAL=<cycle>`, with an `UNTIL` at its last start before
 * the day after the series' end when it has one, and with the chain's
 * exclusions that land on it as `EXDATE`s.
 */
private fun EventSeries.chainExports(
    shape: SubDailyShape.Chain,
    description: String?,
    exportWindow: kotlinx.datetime.DatePeriod,
    today: kotlinx.datetime.LocalDate,
    timeZone: TimeZone,
): List<IcsExport> {
    val length = shape.chain.stepSeconds
    val chainDay = SECONDS_PER_DAY
    // The cycle in days is the least common multiple of the step and one day, divided by a day.
    // For example, a 7-hour step (25200 s) gives lcm(25200, 86400) = 604800, so the cycle is 7
    // days.
    val days = (lcm(length, chainDay) / chainDay).toInt()
    // This is how many starts fall within one cycle. It is exact, because the cycle is a whole
    // multiple of the step. With the 7-hour step above, 7 * 86400 / 25200 = 24 events. A short
    // cycle with a small step can exceed MAX_EVENTS_PER_SERIES, and toIcsExports then fails.
    val count = (days * chainDay / length).toInt()
    // This is the series' first start as an instant in its own zone. All starts are counted from
    // here.
    val timeline = LocalDateTime(startDate, time).toInstant(timeZone)
    // The earlier of the two end dates wins.
    val lastDay = listOfNotNull(endDate, resolvedEndDate).minOrNull()
    // This is an exclusive end: midnight at the start of the day after the last day, in the
    // series' zone. It is null when the series has no end date and none is resolved.
    val end = lastDay?.let { LocalDateTime(it.plus(1, DateTimeUnit.DAY), MIDNIGHT).toInstant(timeZone) }
    // Every entry marked `true` must carry a time, or `!!` throws.
    val backToUsual = shape.single.filter { it.first }
        .map { LocalDateTime(it.second.date, it.second.time!!).toInstant(timeZone) }

    val horizon = maxOf(startDate, today).plus(exportWindow)
    val recurrence = RecurrenceExport(
        dtStart = startDate,
        rrule = null,
        exDates = emptyList(),
        rDates = emptyList(),
        horizon = horizon,
        fidelity = ExportFidelity.NATIVE,
    )
    val cycleSeconds = days * chainDay

    return (0 until count).mapNotNull { j ->
        val knot = timeline + (j * length).seconds
        // Starts within the first cycle that are already at or past the exclusive end produce no
        // event.
        if (end != null && knot >= end) return@mapNotNull null
        // Each start is read in UTC, and its event is written with the UTC zone. A daily interval
        // then stays a fixed number of elapsed seconds, and the starts do not shift across
        // daylight-saving offset changes in the series' zone.
        val anchorTime = knot.toLocalDateTime(TimeZone.UTC)
        // The last start before `end`, a whole number of cycles after `knot`.
        val until = end?.let {
            val gap = (it - knot).inWholeSeconds
            // This is the last start strictly before `end`. Subtracting 1 keeps a start that lands
            // exactly on `end` out. For example, a gap of exactly 2 cycles gives (2c - 1) / c = 1,
            // so the result is one cycle after `knot`. A gap of 1 s gives `knot` itself.
            knot + ((gap - 1) / cycleSeconds * cycleSeconds).seconds
        }
        IcsExport(
            recurrence = recurrence,
            event = IcsEvent(
                uid = IcsTimeRuleJoin.uidFor(id, anchorTime.time),
                summary = composedName,
                dtStart = anchorTime.date,
                dtEnd = null,
                allDay = false,
                rrule = IcsRRule(
                    freq = IcsFrequency.DAILY,
                    interval = days,
                    until = until?.toLocalDateTime(TimeZone.UTC)?.date,
                ),
                exDates = backToUsual.filter {
                    // Only exclusions a whole number of cycles after this start fall on it.
                    val gap = (it - knot).inWholeSeconds
                    // An exclusion before this start, or off this start's cycle, belongs to
                    // another event.
                    gap >= 0 && gap % cycleSeconds == 0L
                }.map { it.toLocalDateTime(TimeZone.UTC).date },
                description = description,
                time = anchorTime.time,
                durationMinutes = duration.toTotalMinutes(),
                location = location?.displayText,
                timeZone = UTC,
            ),
        )
    }
}

private fun EventSeries.enumeratedExports(
    description: String?,
    exportWindow: kotlinx.datetime.DatePeriod,
    today: kotlinx.datetime.LocalDate,
    timeZone: TimeZone,
): List<IcsExport> {
    val horizon = maxOf(startDate, today).plus(exportWindow)
    // Expansion begins at the series' start date, not today, so every past occurrence up to the
    // horizon is written too.
    val occurrences = CoreRuleOccurrenceExpander.expandOccurrences(this, startDate, horizon, timeZone)
    val recurrence = RecurrenceExport(
        dtStart = startDate,
        rrule = null,
        exDates = emptyList(),
        rDates = emptyList(),
        horizon = horizon,
        fidelity = ExportFidelity.ENUMERATED,
        notes = listOf("'$dslRule' has no repeat another calendar can hold, so its occurrences to $horizon were written out"),
    )
    // Grouped by start time: one event per clock time, on its earliest date,
    // with the other dates as `RDATE`s.
    return occurrences.groupBy { startOn(it).time }
        .entries
        .sortedBy { it.key }
        .map { (start, at) ->
            val dates = at.map { it.date }.sorted()
            IcsExport(
                recurrence = recurrence,
                event = IcsEvent(
                    uid = IcsTimeRuleJoin.uidFor(id, start),
                    summary = composedName,
                    dtStart = dates.first(),
                    dtEnd = null,
                    allDay = false,
                    rrule = null,
                    rDates = dates.drop(1),
                    description = description,
                    time = start,
                    durationMinutes = duration.toTotalMinutes(),
                    location = location?.displayText,
                ),
            )
        }
}

/** Greatest common divisor, and from it the least common multiple. */
private tailrec fun gcd(a: Long, b: Long): Long = if (b == 0L) a else gcd(b, a % b)
/**
 * Dividing before multiplying keeps the intermediate value no larger than the result. For example,
 * 25200 / 3600 * 86400 = 604800.
 */
private fun lcm(a: Long, b: Long): Long = a / gcd(a, b) * b

private val MIDNIGHT = LocalTime(0, 0, 0, 0)

/**
 * As [toIcsExport], keeping only its [IcsEvent].
 */
public fun EventSeries.toIcsEvent(
    description: String? = null,
    exportWindow: kotlinx.datetime.DatePeriod = kotlinx.datetime.DatePeriod(years = 1),
    today: kotlinx.datetime.LocalDate = LocalDateTimeHelper.now().date,
    weekConfig: WeekConfig = WeekConfig(),
    categoryDateProvider: CategoryDateProvider = CoreRuleOccurrenceExpander.providerFor(this),
): IcsEvent = toIcsExport(description, exportWindow, today, weekConfig, categoryDateProvider).event

/**
 * The events of these exports as one RFC 5545 calendar text, stamped with
 * [dtStampUtc].
 */
public fun List<IcsExport>.toIcsText(
    dtStampUtc: kotlinx.datetime.LocalDateTime = utcNow(),
): String = IcsCalendarWriter.write(map { it.event }, dtStampUtc)

// ---- EventSeries -> IcsEvent ----------------------------------------------------------

private fun EventSeries.toIcsEvent(recurrence: RecurrenceExport, description: String?): IcsEvent {
    // A dated span is all-day even when `allDay` is false.
    val isAllDay = allDay || kind.isDateSpan
    return IcsEvent(
        uid = id,
        summary = composedName,
        dtStart = recurrence.dtStart,
        // All-day `DTEND` is exclusive: the day after the last.
        dtEnd = if (kind.isDateSpan) exclusiveSpanEnd(recurrence.dtStart) else null,
        allDay = isAllDay,
        rrule = recurrence.rrule,
        exDates = recurrence.exDates,
        rDates = recurrence.rDates,
        description = description,
        time = if (isAllDay) null else time,
        // A dated span's day length is `dtEnd - dtStart` and a point in time has
        // none; only a plain occurrence carries a duration.
        durationMinutes = if (isAllDay || kind.isPointInTime) null else duration.toTotalMinutes(),
        location = location?.displayText,
    )
}

/** The day after the span that starts on [occurrence], as an exclusive `DTEND`. */
private fun EventSeries.exclusiveSpanEnd(occurrence: LocalDate): LocalDate =
    spanEndDateFor(occurrence).plus(1, DateTimeUnit.DAY)

/**
 * DTSTAMP is expressed in UTC.
 */
private fun utcNow(): kotlinx.datetime.LocalDateTime =
    Clock.System.now().toLocalDateTime(TimeZone.UTC)
