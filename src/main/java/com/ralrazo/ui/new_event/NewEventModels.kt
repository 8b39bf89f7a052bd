package com.ralrazo.ui.new_event

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventSeries
import com.ralrazo.models.UserTimeZonePeriods
import com.ralrazo.models.time
import com.ralrazo.models.resolveInstant
import com.ralrazo.ui.calendar.clockChangeOn
import com.ralrazo.ui.calendar.getRepeatedHour
import com.ralrazo.ui.calendar.repeatedHourPassName
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.inputs.zoneDesignation
import com.example.cal.rules.utils.GroupBounds
import com.example.cal.rules.utils.ManualDates
import com.example.cal.rules.utils.splitTopLevel

import kotlin.math.abs
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toLocalDateTime

/** Shared placeholder colour — Material grey */
val NoEventColourPlaceholder = Colour(0x9E, 0x9E, 0x9E)

private const val MINUTES_IN_HOUR = 60
private const val MINUTES_IN_DAY = 1440

/**
 * Entries that do not parse as ISO dates are dropped, and duplicate dates collapse into one.
 */
fun parseManualDates(dslRule: String): Set<LocalDate> =
    splitTopLevel(dslRule).mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }.toSet()

fun EventSeries.toFormState(theme: ThemeColourTransformer.Theme): NewEventFormState {
    val canonicalStartDateTime = time

    val fallbackMode = WhenMode.forRule(dslRule, startDate)
    val rule = dslRule

    val split = ManualDates.split(rule)
    // A non-repeating series shows no rule. Otherwise the pattern is shown without its bounds,
    // which become the date, end and count fields below.
    val pattern = if (fallbackMode == WhenMode.NoRepeat) "" else GroupBounds.unbounded(split.pattern)

    // Bounds are read from the pattern before manual dates were split off, so manual dates never
    // affect the start, end or count.
    val bounds = GroupBounds.of(split.pattern)
    val alternatingRulesByWeek = variantEvents.associate { it.id to it.dslRule }

    return NewEventFormState(
        title = title,
        startTime = canonicalStartDateTime,
        endTime = canonicalStartDateTime.plusDuration(duration).time,
        startDate = bounds.start ?: startDate, // effective starting date
        endDate = if (bounds.count != null) null else (bounds.end ?: endDate), // a count and an end date are never both set
        spanEndDate = spanEndDate,
        whenMode = fallbackMode,
        variantRules = alternatingRulesByWeek,
        duration = duration,
        parsedDslRule = pattern,
        manualOverridesDsl = split.manual,
        showParsedResult = pattern.isNotBlank(),
        alarmNotifications = alerts,
        disabledDefaultAlerts = disabledDefaultAlerts,
        eventColour = eventColour.colourForTheme(theme),
        hasEventColour = true,
        isEventColourAuto = false,
        savedEventColour = eventColour,
        allDay = allDay,
        occurrenceLimit = bounds.count ?: occurrenceLimit,
        location = location,
        links = links,
        phoneNumbers = phoneNumbers,
        // Drafts have no audience to edit yet
        people = if (draft) null else PeopleChoices(
            (audience as? EventAudience.Members)?.memberIds ?: emptySet(),
            onCalendarOf,
            editableBy,
        ),
        kind = kind,
        recurrenceAnchor = recurrenceAnchor,
        doNotInterrupt = doNotInterrupt,
        reminderAlertType = alerts.firstOrNull()?.type ?: EventAlertType.ALARM,
        tagIds = tags.map { it.id },
        reminderAction = alerts.firstOrNull()?.action,
        // The page edits the series' own visibility
        visibility = visibility,
        visibilityTouched = true,
    )
}

/** Duration between two times (duration from start to end). Handles midnight-crossing. */
fun durationBetween(start: LocalTime, end: LocalTime): Duration {
    val startMinutes = start.hour * MINUTES_IN_HOUR + start.minute
    val endMinutes = end.hour * MINUTES_IN_HOUR + end.minute
    // An end before the start is taken as the next day. For example, 22:30 to 01:15 gives 1440 -
    // 1350 + 75 = 165 minutes, which is 2h45. Equal times give zero, not 24h.
    val diff = if (endMinutes >= startMinutes) endMinutes - startMinutes
    else MINUTES_IN_DAY - startMinutes + endMinutes
    return Duration(diff / MINUTES_IN_HOUR, diff % MINUTES_IN_HOUR)
}

/**
 * Duration from a start time to an end time that carries its own day offset — a plain
 * start->end difference. Handles midnight-crossing within the same day too.
 */
fun durationBetween(start: LocalTime, end: TimeWithDays): Duration {
    val startMinutes = start.hour * MINUTES_IN_HOUR + start.minute
    // The end's own day offset is counted in minutes before comparing. For example, 22:00 to 01:00
    // at +1 day gives 1500 - 1320 = 180 minutes, which is 3h. The wrap branch adds exactly one
    // day.
    val endMinutes = end.time.hour * MINUTES_IN_HOUR + end.time.minute + end.daysOffset * MINUTES_IN_DAY
    val diff = if (endMinutes >= startMinutes) endMinutes - startMinutes
    else MINUTES_IN_DAY - startMinutes + endMinutes
    return Duration(diff / MINUTES_IN_HOUR, diff % MINUTES_IN_HOUR)
}

/**
 * Span between two anchored endpoints. Each endpoint is resolved to its absolute instant under its
 * anchor and the elapsed time between those instants is returned, independent of the display zone.
 */
fun durationBetween(
    startDate: LocalDate,
    start: LocalTime,
    startAnchor: DateTimeAnchor?,
    endDate: LocalDate,
    end: LocalTime,
    endAnchor: DateTimeAnchor?,
    timeZone: TimeZone? = null,
): Duration {
    val startInstant = resolveInstant(LocalDateTime(startDate, start), startAnchor, timeZone)
    val endInstant = resolveInstant(LocalDateTime(endDate, end), endAnchor, timeZone)
    // inWholeSeconds truncates toward zero. A start later than the end gives a negative span.
    return Duration.fromSeconds((endInstant - startInstant).inWholeSeconds.toInt())
}

/** Number of days the wall-clock end of start + duration lies after the start day. */
fun endDayOffset(start: LocalTime, duration: Duration): Int =
    start.plusDuration(duration).daysOffset

fun endDayOffset(
    startDate: LocalDate,
    start: LocalTime,
    startAnchor: DateTimeAnchor?,
    duration: Duration,
    timeZone: TimeZone? = null,
): Int = resolveEndpoint(startDate, start, startAnchor, duration, timeZone).daysOffset

/**
 * The END [TimeWithDays] as it actually resolves: start + duration is taken as an absolute instant
 * in the start's zone (so clock changes are handled) and the end time and day offset are read back
 * from that instant.
 */
fun resolvedEnd(
    startDate: LocalDate,
    start: LocalTime,
    startAnchor: DateTimeAnchor?,
    duration: Duration,
    timeZone: TimeZone? = null,
): TimeWithDays = resolveEndpoint(startDate, start, startAnchor, duration, timeZone)
    .let { TimeWithDays(it.time, it.daysOffset) }

internal fun resolveEndpoint(
    startDate: LocalDate,
    start: LocalTime,
    startAnchor: DateTimeAnchor?,
    duration: Duration,
    timeZone: TimeZone? = null,
): ResolvedEndpoint {
    // The zone for reading the end back falls back to the user's zone in effect on the start date.
    val zone = timeZone ?: UserTimeZonePeriods.resolver.zoneAt(startDate)
    val startInstant = resolveInstant(LocalDateTime(startDate, start), startAnchor, timeZone)
    // Duration seconds are added to the absolute instant rather than to the wall clock, so an end
    // that crosses a clock change reads back shifted by the size of that change.
    val endInstant = startInstant + duration.toTotalSeconds().toDuration(DurationUnit.SECONDS)
    val landed = endInstant.toLocalDateTime(zone)
    // The offset is counted in local dates in the resolved zone, so an end that lands on the
    // previous local day gives a negative value.
    val daysOffset = (landed.date.toEpochDays() - startDate.toEpochDays()).toInt()

    val changeOnEndDate = clockChangeOn(landed.date, zone)
    val endIsInAmbiguousHour = changeOnEndDate != null &&
        getRepeatedHour(changeOnEndDate) == landed.time.hour
    // A start anchor only yields a foreign zone when its zone differs from the resolved zone; a
    // matching zone is treated like no anchor.
    val startZone = startAnchor?.saidZone()?.takeIf { it != zone }
    // A start anchored in a zone other than the display zone takes precedence, so a cross-zone end
    // keeps that zone's label even when it lands in a repeated hour. Otherwise an unambiguous end
    // is floating.
    val endAnchor = when {
        startZone != null -> DateTimeAnchor(
            date = landed.date,
            userTime = landed.time,
            userTimeZone = startZone.id,
            inputTime = endInstant.toLocalDateTime(startZone).time,
            inputTimeZone = startZone.id,
            inputTimeZoneSaid = zoneDesignation(startZone, endInstant),
            originalUTC = endInstant,
        )
        // The first pass is detected by comparing the end's offset with the offset at local
        // midnight: the repeated hour comes after the clock goes back, so the first pass still
        // carries the day's opening offset.
        endIsInAmbiguousHour -> {
            // The end is in the first pass while its offset still equals the offset at the start of the day.
            val endIsFirstPass = zone.offsetAt(endInstant) == zone.offsetAt(landed.date.atStartOfDayIn(zone))
            DateTimeAnchor(
                date = landed.date,
                userTime = landed.time,
                userTimeZone = zone.id,
                inputTime = landed.time,
                inputTimeZone = zone.id,
                inputTimeZoneSaid = repeatedHourPassName(isFirstPass = endIsFirstPass),
                originalUTC = endInstant,
            )
        }
        else -> DateTimeAnchor.floating(landed.date, landed.time, zone.id)
    }
    return ResolvedEndpoint(landed.date, landed.time, daysOffset, endAnchor)
}

/** Offset marker shown in the end-time text: "", " (+3 days)", " (-1 day)". */
fun dayOffsetSuffix(daysOffset: Int): String {
    // Zero gives an empty suffix. Negative offsets keep the sign and pluralise on the magnitude,
    // so -2 gives " (-2 days)".
    if (daysOffset == 0) return ""
    val absoluteDays = abs(daysOffset)
    val dayLabel = if (absoluteDays == 1) "day" else "days"
    val sign = if (daysOffset > 0) "+" else "-"
    return " ($sign$absoluteDays $dayLabel)"
}

/**
 * Format time with optional day-offset suffix: "09:00 (+3 days)" or "03:00".
 * Used by form displays so the offset is visible everywhere.
 */
fun formatTimeWithDayOffset(time: LocalTime, daysOffset: Int): String =
    "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}" +
            dayOffsetSuffix(daysOffset)

/** Format end time for display, showing the offset suffix when it crosses midnight. */
fun formatEndTime(start: LocalTime, duration: Duration): String {
    // This is a plain wall-clock addition with no zone, so clock changes are ignored. The
    // date-aware overload below accounts for them.
    val endDateTime = start.plusDuration(duration)
    return formatTimeWithDayOffset(endDateTime.time, endDateTime.daysOffset)
}

/** Format end time for display from a real end endpoint (start + duration). */
fun formatEndTime(
    startDate: LocalDate,
    start: LocalTime,
    startAnchor: DateTimeAnchor?,
    duration: Duration,
    timeZone: TimeZone? = null,
): String {
    val end = resolveEndpoint(startDate, start, startAnchor, duration, timeZone)
    return formatTimeWithDayOffset(end.time, end.daysOffset)
}

/** Parse time string (HH:MM) to LocalTime */
fun parseLocalTime(timeStr: String): LocalTime {
    val parts = timeStr.split(":")
    // A missing or non-numeric hour defaults to 9 and a missing minute to 0. For example, "abc"
    // gives 09:00. Out-of-range numbers such as "25:00" make the LocalTime constructor throw.
    return LocalTime(parts.getOrNull(0)?.toIntOrNull() ?: 9, parts.getOrNull(1)?.toIntOrNull() ?: 0)
}

/**
 * The colour an event save should write: the event colour when one is set, otherwise the
 * fallback colour, or the event colour when there is no fallback.
 */
val NewEventFormState.colourToSave: Colour
    get() = if (hasEventColour) eventColour else (fallbackEventColour ?: eventColour)

/**
 * This rounds toward negative infinity when the divisor is positive. For example, -7 / 2 gives a
 * quotient of -3 and a remainder of -1, so the result is -4.
 */
private fun floorDiv(value: Int, divisor: Int): Int {
    val quotient = value / divisor

    // Check if we need to adjust the quotient for negative numbers.
    // If the remainder is non-zero and the value is negative, we adjust.
    val remainder = value % divisor
    return if (remainder != 0 && value < 0) {
        quotient - 1
    } else {
        quotient
    }
}
