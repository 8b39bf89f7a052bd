package com.example.cal.ics

import com.example.cal.RuleOutput
import com.example.cal.time.TimeExpression
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * One VEVENT. All-day events have no [time] and an exclusive [dtEnd]; timed ones give their
 * length in [durationMinutes]. [timeZone] is the zone id times are written in (`"UTC"` for UTC
 * times, null for local times). Extra dates are [rDates] (and, with their own times,
 * [rOccurrences]); removed ones [exDates] (and [exOccurrences]); [exRules] are EXRULEs.
 * [timeRule] is set when copies of one series at several clock times were joined back.
 */
data class IcsEvent(
    val uid: String,
    val summary: String,
    val dtStart: LocalDate,
    val dtEnd: LocalDate? = null,
    val allDay: Boolean = false,
    val time: LocalTime? = null,
    val durationMinutes: Int? = null,
    val location: String? = null,
    val description: String? = null,
    val rrule: IcsRRule? = null,
    val exDates: List<LocalDate> = emptyList(),
    val rDates: List<LocalDate> = emptyList(),
    val rOccurrences: List<RuleOutput> = emptyList(),
    val exOccurrences: List<RuleOutput> = emptyList(),
    val exRules: List<IcsRRule> = emptyList(),
    val timeRule: TimeExpression? = null,
    val alarms: List<IcsAlarm> = emptyList(),
    val categories: List<String> = emptyList(),
    val url: String? = null,
    val conferenceUrls: List<String> = emptyList(),
    val timeZone: String? = null,
    /** Changed single instances of this series, as their own events. */
    val overrides: List<IcsEvent> = emptyList(),
) {
    /** As [summary]. */
    val title: String get() = summary

    /** As [time]. */
    val startTime: LocalTime? get() = time

    /** An event read from a calendar service's JSON. */
    constructor(
        uid: String, title: String, startDate: LocalDate, endExclusiveDate: LocalDate?, startTime: LocalTime?,
        durationMinutes: Int?, allDay: Boolean, description: String?, location: String?, recurrence: IcsRRule?,
        overrides: List<IcsEvent>, exdates: List<LocalDate>, rdates: List<LocalDate>, meetingUrls: List<String>,
        alarms: List<IcsAlarm>,
    ) : this(
        uid = uid, summary = title, dtStart = startDate, dtEnd = endExclusiveDate, allDay = allDay, time = startTime,
        durationMinutes = durationMinutes, location = location, description = description, rrule = recurrence,
        exDates = exdates, rDates = rdates, alarms = alarms, conferenceUrls = meetingUrls, overrides = overrides,
    )

    /** An event read from a mail service's JSON. */
    constructor(
        uid: String, title: String, dtStart: LocalDate, dtEnd: LocalDate?, isAllDay: Boolean, rrule: IcsRRule?,
        location: String?, description: String?, startTime: LocalTime?, durationMinutes: Int?,
        reminders: List<IcsAlarm>, exDates: List<LocalDate>, meetingUrls: List<String>,
    ) : this(
        uid = uid, summary = title, dtStart = dtStart, dtEnd = dtEnd, allDay = isAllDay, time = startTime,
        durationMinutes = durationMinutes, location = location, description = description, rrule = rrule,
        exDates = exDates, alarms = reminders, conferenceUrls = meetingUrls,
    )

    /** An invitation's event, its times in [timeZoneId]. */
    constructor(
        uid: String, title: String, startDate: LocalDate, endDate: LocalDate?, allDay: Boolean, description: String?,
        startTime: LocalTime?, durationMinutes: Int?, extraDates: List<LocalDate>, location: String?, timeZoneId: String,
    ) : this(
        uid = uid, summary = title, dtStart = startDate, dtEnd = endDate, allDay = allDay, time = startTime,
        durationMinutes = durationMinutes, location = location, description = description, rDates = extraDates,
        timeZone = timeZoneId,
    )
}

/** A VALARM: [action] [offsetMinutes] from the event's [anchor] (negative is before). */
data class IcsAlarm(val action: IcsAlarmAction, val offsetMinutes: Int, val anchor: IcsAlarmAnchor = IcsAlarmAnchor.Start) {
    /** As [offsetMinutes]. */
    val triggerOffsetMinutes: Int get() = offsetMinutes

    /** As [anchor]. */
    val relatedTo: IcsAlarmAnchor get() = anchor
}

/** A VALARM's ACTION. */
enum class IcsAlarmAction { Audio, Display, Email }

/** What a VALARM's TRIGGER is counted from (RELATED=START|END). */
enum class IcsAlarmAnchor { Start, End }

/** An RRULE's FREQ. */
enum class IcsFrequency { SECONDLY, MINUTELY, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY }

/** One BYDAY entry: a weekday, with an [ordinal] (`+2TU`, `-1FR`) or without. */
data class ByDayEntry(val ordinal: Int? = null, val dayOfWeek: DayOfWeek)

/**
 * An RRULE (or EXRULE) value. [until] is kept as a date. [byEaster] holds the non-standard
 * BYEASTER offsets.
 */
data class IcsRRule(
    val freq: IcsFrequency,
    val interval: Int = 1,
    val until: LocalDate? = null,
    val count: Int? = null,
    val byDay: List<ByDayEntry> = emptyList(),
    val byMonthDays: List<Int> = emptyList(),
    val byMonths: List<Int> = emptyList(),
    val bySetPos: List<Int> = emptyList(),
    val byWeekNos: List<Int> = emptyList(),
    val byEaster: List<Int> = emptyList(),
    val byYearDays: List<Int> = emptyList(),
    val byHours: List<Int> = emptyList(),
    val byMinutes: List<Int> = emptyList(),
    val bySeconds: List<Int> = emptyList(),
    val wkst: DayOfWeek = DayOfWeek.MONDAY,
) {
    /** The only BYMONTHDAY, or null when there is not exactly one. */
    val byMonthDay: Int? get() = byMonthDays.singleOrNull()

    /** The only BYMONTH, or null when there is not exactly one. */
    val byMonth: Int? get() = byMonths.singleOrNull()

    /** Whether it repeats within a day (HOURLY, MINUTELY, SECONDLY). */
    val isSubDaily: Boolean get() = freq < IcsFrequency.DAILY
}

/** An RRULE the rule language can't hold. */
class UnsupportedIcsRRuleException(message: String) : Exception(message)

/** How faithfully a rule went into iCalendar. */
enum class ExportFidelity {
    /** Exactly, as RRULE, EXDATE and RDATE. */
    NATIVE,

    /** Its occurrences written out up to the horizon. */
    ENUMERATED,
}

/** A rule as iCalendar: the first day, the RRULE if any, removed and added dates, and how faithfully. */
data class RecurrenceExport(
    val dtStart: LocalDate,
    val rrule: IcsRRule?,
    val exDates: List<LocalDate>,
    val rDates: List<LocalDate>,
    val horizon: LocalDate,
    val fidelity: ExportFidelity,
    val notes: List<String> = emptyList(),
)
