package com.ralrazo.ics

import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.LinkFinder
import com.ralrazo.models.MIDNIGHT
import com.ralrazo.models.NotificationTriggerType
import com.ralrazo.models.normalisedTags
import com.ralrazo.models.storedTiming
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.example.cal.RuleOutput
import com.example.cal.WeekConfig
import com.example.cal.ics.IcsAlarm
import com.example.cal.ics.IcsAlarmAction
import com.example.cal.ics.IcsAlarmAnchor
import com.example.cal.ics.IcsEvent
import com.example.cal.ics.IcsSubDaily
import com.example.cal.ics.UnsupportedIcsRRuleException
import com.example.cal.ics.toDslRules
import com.example.cal.ics.toWeekConfig
import com.example.cal.time.TimeExpression
import kotlin.math.abs
import kotlin.uuid.Uuid
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.minus

/** The length given to an imported event that has no duration of its own. */
val DEFAULT_TIMED_DURATION: Duration = Duration(hours = 1)

/**
 * Converts a parsed [IcsEvent] into an [EventSeries].
 *
 * The event is first split by [IcsSubDaily]. When that split is not supported, [onUnsupportedRule] is told
 * and the event is imported without its recurrence. A recurrence or exclusion rule that cannot be translated
 * to the DSL is likewise reported through [onUnsupportedRule].
 *
 * The event keeps the parsed [IcsEvent.uid]; a blank one falls back to a fresh random id.
 */
fun IcsEvent.toEventSeries(
    weekConfig: WeekConfig = rrule?.toWeekConfig() ?: WeekConfig(),
    defaultTag: EventTag = EventTag.none,
    defaultColour: ColourLightDark = ColourLightDark(Colour(180, 83, 9), Colour(100, 46, 5)),
    defaultTime: LocalTime = LocalTime(0, 0),
    defaultDuration: Duration = DEFAULT_TIMED_DURATION,
    onUnsupportedRule: (UnsupportedIcsRRuleException) -> Unit = {}
): EventSeries {
    val event = try {
        IcsSubDaily.split(this)
    } catch (e: UnsupportedIcsRRuleException) {
        // After this fallback there is no rrule or exRules left, so this event's import reports
        // nothing further.
        onUnsupportedRule(e)
        // Import the event without its recurrence.
        copy(rrule = null, exDates = emptyList(), exRules = emptyList(), rOccurrences = emptyList())
    }
    return event.toEventSeriesSplit(weekConfig, defaultTag, defaultColour, defaultTime, defaultDuration, onUnsupportedRule)
}

private fun IcsEvent.toEventSeriesSplit(
    weekConfig: WeekConfig,
    defaultTag: EventTag,
    defaultColour: ColourLightDark,
    defaultTime: LocalTime,
    defaultDuration: Duration,
    onUnsupportedRule: (UnsupportedIcsRRuleException) -> Unit
): EventSeries {
    val dslRule = buildDslRule(weekConfig, onUnsupportedRule)
    val shape = calendarItemShape(defaultTime, defaultDuration)
    val timing = shape.timing
    return EventSeries(
        id = uid.ifBlank { Uuid.random().toString() },
        title = title,
        eventColour = defaultColour,
        startAnchor = DateTimeAnchor.floating(dtStart, timing.startTime),
        endAnchor = DateTimeAnchor.floating(dtStart, timing.startTime.plusDuration(timing.duration).time),
        tags = listOf(defaultTag).normalisedTags(),
        startDate = dtStart,
        endDate = rrule?.until,
        spanEndDate = shape.spanEndDate,
        dslRule = dslRule,
        duration = timing.duration,
        location = location?.takeIf { it.isNotBlank() }?.let { Location.label(it) },
        alerts = alarms.toEventAlerts(),
        allDay = timing.allDay,
        kind = shape.kind,
        occurrenceLimit = rrule?.count
    )
}

/**
 * How an imported [IcsEvent] is stored.
 *
 * - an all-day event covering several days is a [CalendarItemKind.TimePeriod] ending on its last covered day;
 * - any other event is a [CalendarItemKind.Event].
 *
 * The start time falls back to [defaultTime], and the duration to [defaultDuration] when the event
 * declares no length in minutes.
 */
fun IcsEvent.calendarItemShape(
    defaultTime: LocalTime = MIDNIGHT,
    defaultDuration: Duration = DEFAULT_TIMED_DURATION
): CalendarItemShape {
    val multiDay = multiDayLastDay()
    val kind = if (multiDay != null) CalendarItemKind.TimePeriod else CalendarItemKind.Event
    val timing = kind.storedTiming(
        startTime = startTime ?: defaultTime,
        allDay = allDay,
        duration = durationMinutes
            ?.let { Duration(0, it) }
            ?: defaultDuration
    )
    return CalendarItemShape(kind, multiDay, timing)
}

/**
 * The last covered day of a multi-day all-day [IcsEvent], or null when the event is single-day
 * or not all-day.
 *
 * Per RFC 5545 an all-day `DTEND` is the first day the event does *not* cover, so the last
 * covered day is the day before it. The event must extend past its start day to be multi-day.
 */
fun IcsEvent.multiDayLastDay(): LocalDate? {
    if (!allDay) return null
    val end = dtEnd ?: return null
    // All-day DTEND is exclusive. A start on the 10th with DTEND on the 12th gives a last covered
    // day of the 11th. A one-day event (DTEND the 11th) gives the 10th.
    val lastCovered = end.minus(1, DateTimeUnit.DAY)
    // The comparison is strict, so a last covered day equal to the start returns null.
    return lastCovered.takeIf { it > dtStart }
}

/**
 * Turns RFC 5545 `VALARM` reminders into [EventAlert]s, mapping each to the nearest
 * [NotificationTriggerType]: relative to the start, negative offsets are before the event and positive ones
 * during it; relative to the end, negative offsets are during the event and positive ones after it.
 * The type is a notification, or [EventAlertType.ALARM] when the alarm plays audio.
 * Alerts are ordered by time, then by id.
 */
fun List<IcsAlarm>.toEventAlerts(): TreeSet<EventAlert> {
    // An alert whose time is null sorts as 0 minutes; the id breaks ties so distinct alerts at one
    // time are all kept.
    val alerts = TreeSet<EventAlert>(
        compareBy<EventAlert> { (it.time?.toMinutes() ?: 0) }.thenBy { it.id }
    )
    for (alarm in this) {
        val minutes = alarm.triggerOffsetMinutes
        // A zero offset is not before, so it maps to the start-after trigger or, when end-based,
        // AFTER_EVENT.
        val beforeEvent = minutes < 0
        val basedOnEnd = alarm.relatedTo == IcsAlarmAnchor.End
        val trigger = when {
            basedOnEnd && beforeEvent -> NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS
            basedOnEnd -> NotificationTriggerType.AFTER_EVENT
            beforeEvent -> NotificationTriggerType.BEFORE_EVENT
            else -> NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS
        }
        alerts += EventAlert(
            id = Uuid.random().toString(),
            type = if (alarm.action == IcsAlarmAction.Audio) EventAlertType.ALARM else EventAlertType.NOTIFICATION,
            triggerType = trigger,
            timeOffsetMinutes = Duration(0, abs(minutes)),
        )
    }
    return alerts
}

/**
 * Builds the engine DSL rule for this import.
 *
 * In order: the translated recurrence (narrowed to the [IcsEvent.timeRule] when there is one), the translated
 * [IcsEvent.exRules], the added occurrences, then the removed occurrences prefixed with `!`, joined by `, `.
 * Returns an empty string when the recurrence could not be translated.
 */
private fun IcsEvent.buildDslRule(
    weekConfig: WeekConfig,
    onUnsupportedRule: (UnsupportedIcsRRuleException) -> Unit
): String {
    // A null here means the rrule failed, and the whole rule becomes empty: exclusions and added
    // occurrences are dropped too. No rrule gives an empty list, so those parts still apply.
    val occurrences = translateRecurrence(weekConfig, onUnsupportedRule) ?: return ""
    val constrained = timeRule
        ?.let { withinEachDay(it, occurrences) }
        ?: occurrences

    // The order matters: recurrence, exclusion rules, added occurrences, then removed occurrences
    // negated with "!". Removed occurrences are negated both here and through exDates passed at
    // translation, so a date appears in both forms.
    return (constrained + translateExclusions(weekConfig, onUnsupportedRule) + rOccurrences.map(RuleOutput::toString) + exOccurrences.map { "!" + it }).joinToString(", ")
}

/**
 * Confines each day rule to [timeRule], as `timeRule__&__day`.
 *
 * Without an rrule the time rule is anchored to the event's own [IcsEvent.dtStart]; when there are no day
 * rules, or only `Day`, the time rule stands alone. Negated (`!`) and `LIMIT(` rules are kept after the timed ones.
 */
private fun IcsEvent.withinEachDay(timeRule: TimeExpression, occurrences: List<String>): List<String> {
    // Negated and LIMIT( entries are not day rules, so they are kept out of the time confinement
    // and appended unchanged.
    val (dates, blinds) = occurrences.partition { !it.startsWith("!") && !it.startsWith("LIMIT(") }
    val timedDates = when {
        // Without an rrule, the time rule is tied to the start date so it does not repeat daily.
        rrule == null -> listOf("${timeRule}__&__${dtStart}")

        // A lone "Day" matches every day, so joining it with the time rule would add nothing.
        dates.isEmpty() || dates == listOf("Day") -> listOf(timeRule.toString())

        else -> dates.map { date -> "${timeRule}__&__$date" }
    }

    return timedDates + blinds
}

private fun IcsEvent.translateRecurrence(
    weekConfig: WeekConfig,
    onUnsupportedRule: (UnsupportedIcsRRuleException) -> Unit
): List<String>? {
    // Empty rather than null, so an event without an rrule is not treated as a failed translation.
    val rule = rrule ?: return emptyList()
    return try {
        rule.toDslRules(exDates, weekConfig)
    } catch (broke: UnsupportedIcsRRuleException) {
        onUnsupportedRule(broke)
        // Null tells buildDslRule the rrule was present but could not be translated.
        null
    }
}

private fun IcsEvent.translateExclusions(
    weekConfig: WeekConfig,
    onUnsupportedRule: (UnsupportedIcsRRuleException) -> Unit
): List<String> = exRules.flatMap { subtract ->
    try {
        subtract.toDslRules(weekConfig = weekConfig, isExclusion = true)
    } catch (broke: UnsupportedIcsRRuleException) {
        onUnsupportedRule(broke)
        // A failed exclusion is reported and skipped; the other exclusion rules still apply.
        emptyList()
    }
}

/**
 * The links found in an imported [IcsEvent]'s description, location, `URL` property and conference URLs.
 */
fun IcsEvent.foundLinks(): List<LinkFinder.Found> = LinkFinder.find(description, location, url, conferenceUrls)
