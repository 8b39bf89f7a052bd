package com.ralrazo.models

import com.example.cal.RuleOutput
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration.Companion.minutes

/** The time of day the series' occurrences start. */
val EventSeries.time: LocalTime get() = startAnchor.userTime

/** The title with the qualifier in brackets after it: "Dinner (with Sam)". */
val EventSeries.composedName: String get() = title + (qualifier?.let { " ($it)" } ?: "")

/** The series with its occurrences starting at [time], keeping their length. */
fun EventSeries.withTime(time: LocalTime): EventSeries = withHours(time, duration)

/**
 * The series starting at [time] and lasting [duration] from the same first day: the end anchor
 * moves to the day and time that length reaches. Both anchors float.
 */
fun EventSeries.withHours(time: LocalTime, duration: Duration): EventSeries {
    val day = startAnchor.date
    val end = time.plusDuration(duration)
    return copy(
        startAnchor = DateTimeAnchor.floating(day, time, startAnchor.userTimeZone),
        endAnchor = DateTimeAnchor.floating(day.plus(end.daysOffset, DateTimeUnit.DAY), end.time, endAnchor.userTimeZone),
        duration = duration,
    )
}

/** Whether this relation appears in a base's list of variants beside the others. */
val EventRelation.listsAsAPeerVariant: Boolean get() = this == EventRelation.Variant

/** Whether this relation is a variant of any sort: of some occurrences or of one. */
fun EventRelation.isAnyVariant(): Boolean =
    this == EventRelation.Variant || this == EventRelation.SingleInstanceVariant

/** Whether a series with this relation has no occurrences of its own: a group base shows through its shifts. */
val EventRelation.neverOccurs: Boolean get() = this == EventRelation.GroupBase

val EventSeries.isGroupBase: Boolean get() = relation == EventRelation.GroupBase

val EventSeries.isSingleInstanceVariant: Boolean get() = relation == EventRelation.SingleInstanceVariant

fun EventSeries.isVariant(): Boolean = relation.isAnyVariant()

/** Whether the series belongs to another: a variant's base, a continuation's first part, an inner event's host. */
val EventSeries.hasParent: Boolean get() = parentId != null || outerEvent != null || baseVariantEvent != null

fun EventSeries.hasTag(tagId: String): Boolean = tags.any { it.id == tagId }

/** The series' tags, or the "No Tag" placeholder when it has none. */
fun EventSeries.tagsOrNoTag(): List<EventTag> = tags.normalisedTags().ifEmpty { listOf(EventTag.none) }

fun EventSeries.withTags(tags: List<EventTag>): EventSeries = copy(tags = tags.normalisedTags())

/** The members the tags keep items from. */
fun List<EventTag>.excludedByTags(): Set<String> = flatMapTo(mutableSetOf()) { it.defaults.excludedMembers }

/**
 * A reminder moved to ring at [time]: the series starts then, and its clock-time alerts ring at
 * that time on the same day as before.
 */
fun EventSeries.withReminderTime(time: LocalTime): EventSeries =
    withTime(time).copy(
        alerts = emptyAlertSet().apply {
            alerts.forEach { add(if (it.time != null) it.copy(time = it.time.copy(time = time)) else it) }
        }
    )

/**
 * Whether the series shows in [view]: as set on it, else as its tags set it (the first that does),
 * else as its base or host shows, else it shows.
 */
fun EventSeries.resolveVisibility(view: CalendarView): Boolean {
    when (visibility[view]) {
        Visibility.VISIBLE -> return true
        Visibility.HIDDEN -> return false
        Visibility.INHERIT -> Unit
    }
    tags.firstNotNullOfOrNull { tag -> tag.defaults.visibility?.get(view)?.takeIf { it != Visibility.INHERIT } }
        ?.let { return it == Visibility.VISIBLE }
    return (baseVariantEvent ?: outerEvent)?.resolveVisibility(view) ?: true
}

/** The hours the series states itself: its declared start, end and length, each else inherited. */
val EventSeries.hours: EventHours get() = EventHours(declaredTime, declaredEnd, declaredDuration)

/**
 * How many days an occurrence runs past its first day: a date span to its span end, a timed item
 * to the day its end anchor falls on. Never negative.
 */
fun spanLengthDays(series: EventSeries): Int {
    val days = if (series.kind.isDateSpan) {
        series.startDate.daysUntil(series.spanEndDate ?: series.startDate)
    } else {
        series.startAnchor.date.daysUntil(series.endAnchor.date)
    }
    return days.coerceAtLeast(0)
}

/** The most days any of the series runs past its first day. */
fun List<EventSeries>.longestSpanDays(): Int = maxOfOrNull { spanLengthDays(it) } ?: 0

/** The last day, inclusive, of the occurrence starting on [occurrence]. */
fun EventSeries.spanEndDateFor(occurrence: LocalDate): LocalDate = occurrence.plus(spanLengthDays(this), DateTimeUnit.DAY)

/** When the occurrence [point] starts: its own time, or the series' time. */
fun EventSeries.startOn(point: RuleOutput): LocalDateTime = LocalDateTime(point.date, point.time ?: time)

/**
 * The last day the occurrence covers: a date span's span end; otherwise the day its length
 * reaches, where an end at exactly midnight still belongs to the day before.
 */
fun EventInstance.effectiveEndDate(): LocalDate {
    if (kind.isDateSpan) return event.spanEndDateFor(occurrenceDate)
    val minutes = duration.toTotalMinutes()
    if (minutes <= 0) return occurrenceDate
    val end = LocalDateTime(occurrenceDate, time).toInstant(TimeZone.UTC).plus(minutes.minutes).toLocalDateTime(TimeZone.UTC)
    val lastDay = if (end.time == MIDNIGHT) end.date.minus(1, DateTimeUnit.DAY) else end.date
    return maxOf(lastDay, occurrenceDate)
}

/** Whether the occurrence covers any day from [start] to [end], both inclusive. */
fun EventInstance.intersects(start: LocalDate, end: LocalDate): Boolean =
    occurrenceDate <= end && effectiveEndDate() >= start

/**
 * Whether this occurrence (of a variant) takes the place of [other] (of its base): the same day,
 * and the same time unless either has none.
 */
fun RuleOutput.standsInFor(other: RuleOutput): Boolean =
    date == other.date && (time == null || other.time == null || time == other.time)

/**
 * The days between an inner event and its host: from the host's first covered day for
 * [InnerEventAnchor.FromStart], back from its last for [InnerEventAnchor.FromEnd], and none for a
 * fixed date. Never negative.
 */
fun offsetDaysFor(anchor: InnerEventAnchor, childStart: LocalDate, coversFrom: LocalDate, coversThrough: LocalDate): Int =
    when (anchor) {
        InnerEventAnchor.FixedDate -> 0
        InnerEventAnchor.FromStart -> coversFrom.daysUntil(childStart)
        InnerEventAnchor.FromEnd -> childStart.daysUntil(coversThrough)
    }.coerceAtLeast(0)

/**
 * Where an anchored [inner] falls in one occurrence of its host, or null when it keeps its own
 * dates. In a host of whole days ([outerParsedDates]) it falls its day offset after the first day
 * or before the last, at its own time; in a timed host its minute offset after the start, or
 * before the end of the [outerDuration] minutes.
 */
fun anchoredPosition(
    inner: EventSeries,
    outerParsedDates: Boolean,
    outerDate: LocalDate,
    outerEndDate: LocalDate,
    outerStart: LocalDateTime,
    outerDuration: Int,
): RuleOutput? {
    val anchor = inner.innerAnchor
    if (anchor == InnerEventAnchor.FixedDate) return null
    if (outerParsedDates) {
        val day = when (anchor) {
            InnerEventAnchor.FromStart -> outerDate.plus(inner.innerAnchorOffsetDays, DateTimeUnit.DAY)
            else -> outerEndDate.minus(inner.innerAnchorOffsetDays, DateTimeUnit.DAY)
        }
        return RuleOutput(day, inner.time)
    }
    val offset = when (anchor) {
        InnerEventAnchor.FromStart -> inner.innerAnchorOffsetMinutes
        else -> outerDuration - inner.innerAnchorOffsetMinutes
    }
    val at = outerStart.toInstant(TimeZone.UTC).plus(offset.minutes).toLocalDateTime(TimeZone.UTC)
    return RuleOutput(at.date, at.time)
}

/** A name as a slug: lower case words joined by hyphens, "event" when nothing is left. */
fun String.toSlug(): String =
    lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "event" }

/**
 * The series moved whole to start on [date]: its dates, span and anchors shift by the same days,
 * and a rule that is just its first day becomes the new day.
 */
fun EventSeries.movedTo(date: LocalDate): EventSeries {
    val shift = startDate.daysUntil(date)
    return copy(
        startDate = date,
        endDate = endDate?.plus(shift, DateTimeUnit.DAY),
        spanEndDate = spanEndDate?.plus(shift, DateTimeUnit.DAY),
        dslRule = if (dslRule.trim() == startDate.toString()) date.toString() else dslRule,
        startAnchor = startAnchor.carriedTo(startAnchor.date.plus(shift, DateTimeUnit.DAY)),
        endAnchor = endAnchor.carriedTo(endAnchor.date.plus(shift, DateTimeUnit.DAY)),
    )
}
