package com.ralrazo.models

/**
 * The fields an edit to a whole series can change and a customised day can hold its own value
 * for. The order is the order the fields are named in.
 */
enum class DeltaField {
    Title,
    StartTime,
    Duration,
    SpanEnd,
    Colour,
    Place,
    AllDay,
    Tags,
    Alerts,
    DefaultAlerts,
    DoNotInterrupt;

    /** The series' value for this field, to compare. */
    fun valueOf(series: EventSeries): Any? = when (this) {
        Title -> series.title
        StartTime -> series.time
        Duration -> series.duration
        SpanEnd -> series.spanEndDate
        Colour -> series.eventColour
        Place -> series.location
        AllDay -> series.allDay
        Tags -> series.tags.map { it.id }.toSet()
        Alerts -> series.alerts.toList()
        DefaultAlerts -> series.disabledDefaultAlerts
        DoNotInterrupt -> series.doNotInterrupt
    }

    /** [target] with this field taken from [source]. */
    fun carry(source: EventSeries, target: EventSeries): EventSeries = when (this) {
        Title -> target.copy(title = source.title)
        StartTime -> target.withTime(source.time)
        Duration -> target.withHours(target.time, source.duration)
        SpanEnd -> target.copy(spanEndDate = source.spanEndDate)
        Colour -> target.copy(eventColour = source.eventColour)
        Place -> target.copy(location = source.location)
        AllDay -> target.copy(allDay = source.allDay)
        Tags -> target.copy(tags = source.tags)
        Alerts -> target.copy(alerts = emptyAlertSet().apply { addAll(source.alerts) })
        DefaultAlerts -> target.copy(disabledDefaultAlerts = source.disabledDefaultAlerts)
        DoNotInterrupt -> target.copy(doNotInterrupt = source.doNotInterrupt)
    }

    companion object {
        /** The fields whose values differ between [before] and [after]. */
        fun changed(before: EventSeries, after: EventSeries): List<DeltaField> =
            entries.filter { it.valueOf(before) != it.valueOf(after) }
    }
}

/**
 * Carries an edit of [base] into [edited] onto this customised day: each field the edit changed
 * takes the edited value, except those in [keepOwnFields] where the day holds a value of its own.
 * Fields the edit left alone keep the day's value.
 */
fun EventSeries.applyingDelta(
    base: EventSeries,
    edited: EventSeries,
    keepOwnFields: Set<DeltaField> = emptySet(),
): EventSeries = DeltaField.changed(base, edited).fold(this) { day, field ->
    val ownValue = field.valueOf(this) != field.valueOf(base)
    if (field in keepOwnFields && ownValue) day else field.carry(edited, day)
}

/** The customised days (by id) that hold their own value for [field]. */
data class OwnValueCount(val field: DeltaField, val dayIds: Set<String>) {
    val days: Int get() = dayIds.size
}

/**
 * For each field the edit of [base] into [edited] changes, the [customisedDays] holding a value of
 * their own for it; fields no day differs on are left out.
 */
fun ownValueCounts(base: EventSeries, edited: EventSeries, customisedDays: List<EventSeries>): List<OwnValueCount> =
    DeltaField.changed(base, edited).mapNotNull { field ->
        val own = customisedDays.filter { field.valueOf(it) != field.valueOf(base) }.mapTo(mutableSetOf()) { it.id }
        if (own.isEmpty()) null else OwnValueCount(field, own)
    }

/** The counts joined by field, the day ids of each field put together, in field order. */
fun combinedCounts(first: List<OwnValueCount>, vararg more: List<OwnValueCount>): List<OwnValueCount> =
    (listOf(first) + more).flatten()
        .groupBy { it.field }
        .map { (field, counts) -> OwnValueCount(field, counts.flatMapTo(mutableSetOf()) { it.dayIds }) }
        .sortedBy { it.field.ordinal }
