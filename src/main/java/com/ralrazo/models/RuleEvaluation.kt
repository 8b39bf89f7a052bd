package com.ralrazo.models

import com.example.cal.RuleOutput
import com.example.cal.event.EventEngine
import com.example.cal.rules.DateTimeLiteralRule
import com.example.cal.rules.SubDailyRule
import com.example.cal.rules.SunRule
import com.example.cal.rules.utils.splitTopLevel
import com.ralrazo.data.CoreRuleOccurrenceExpander
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant

// The members here read the series' rule through the rule engine.

/** How far ahead a rule is searched for a second occurrence or for the next alert. */
private const val SEARCH_YEARS = 5

/**
 * Whether the series has more than one occurrence: its rule gives a second one before its end.
 * A blank rule, a limit of one, or a rule the engine cannot read counts as once.
 */
val EventSeries.repeatsMoreThanOnce: Boolean
    get() {
        if (dslRule.isBlank() || occurrenceLimit == 1) return false
        val until = endDate ?: startDate.plus(SEARCH_YEARS, DateTimeUnit.YEAR)
        return runCatching {
            EventEngine(
                "", splitTopLevel(dslRule), startDate,
                categoryDateProvider = CoreRuleOccurrenceExpander.providerFor(this),
            ).nthOccurrence(2, until) != null
        }.getOrDefault(false)
    }

/** Whether the rule repeats within a day ("Hourly2(09:00..17:00)"), giving several times a day. */
val EventSeries.repeatsWithinDay: Boolean
    get() = dslRule.isNotBlank() && SubDailyRule.appearsIn(dslRule)

/**
 * Whether the occurrences' times come from the rule rather than the series' own time: the rule
 * repeats within a day, follows the sun, or names dates with times.
 */
val EventSeries.timesFromRule: Boolean
    get() = dslRule.isNotBlank() && (
        SubDailyRule.appearsIn(dslRule) ||
            SunRule.appearsIn(dslRule) ||
            splitTopLevel(dslRule).any { DateTimeLiteralRule.matches(it.removePrefix("!")) }
        )

/** Whether an occurrence can be moved to another day: only an item that happens once. */
fun EventSeries.canMoveDay(occurrence: LocalDate): Boolean = !repeatsMoreThanOnce

/**
 * The day shown after [before] became [after], for an occurrence shown on [date]: an item that
 * happens once and was moved to another day takes the shown day with it; any other stays.
 */
fun dayAfterEdit(before: EventSeries, date: LocalDate, after: EventSeries): LocalDate =
    if (!before.repeatsMoreThanOnce && before.startDate != after.startDate) {
        after.startDate.plus(before.startDate.daysUntil(date), DateTimeUnit.DAY)
    } else {
        date
    }

/** The series' rule with [occurrence] excluded: a `!` clause for it is added once. */
fun EventSeries.excludingOccurrence(occurrence: RuleOutput): EventSeries {
    val clauses = splitTopLevel(dslRule).ifEmpty { listOf(startDate.toString()) }
    val exclusion = "!$occurrence"
    return if (exclusion in clauses) this else copy(dslRule = (clauses + exclusion).joinToString(", "))
}

/** The series' rule without the exclusion of [occurrence]; unchanged when it has none. */
fun EventSeries.includingOccurrenceAgain(occurrence: RuleOutput): EventSeries {
    val clauses = splitTopLevel(dslRule)
    val kept = clauses.filterNot { it == "!$occurrence" }
    return if (kept.size == clauses.size) this else copy(dslRule = kept.joinToString(", "))
}

/** The days from [from] to [to], both inclusive, the series occurs on. */
fun EventSeries.datesBetween(from: LocalDate, to: LocalDate): List<LocalDate> =
    CoreRuleOccurrenceExpander.expand(this, from, to)

/** Whether one of the series' variants takes its place on [date]. */
fun EventSeries.replacedByVariantOn(date: LocalDate): Boolean =
    variantEvents.any { date in CoreRuleOccurrenceExpander.expand(it, date, date) }

/**
 * The next of [alerts] to ring at or after [now] for an occurrence of the series that [skip] does
 * not rule out, or null when none rings within the search years. Occurrences that started before
 * [now] are looked at too, as long as their span could still reach it.
 */
fun EventSeries.nextNotification(
    alerts: List<EventAlert>,
    now: Instant = Clock.System.now(),
    zone: TimeZone = TimeZone.currentSystemDefault(),
    skip: (RuleOutput) -> Boolean = { false },
): ScheduledAlert? {
    if (alerts.isEmpty()) return null
    val today = now.toLocalDateTime(zone).date
    val from = today.minus(spanLengthDays(this) + 2, DateTimeUnit.DAY)
    val until = today.plus(SEARCH_YEARS, DateTimeUnit.YEAR)
    return CoreRuleOccurrenceExpander.expandOccurrences(this, from, until, zone)
        .asSequence()
        .filterNot(skip)
        .flatMap { point ->
            alerts.asSequence().map { alert ->
                val at = alert.ringsFor(startOn(point), duration, zone)
                ScheduledAlert(
                    eventId = id,
                    alertId = alert.id,
                    name = alert.title.ifBlank { title },
                    triggerAtMillis = at.toEpochMilliseconds(),
                    occurrence = point,
                    type = alert.type,
                    action = alert.action,
                    displayStyle = alert.displayStyle,
                )
            }
        }
        .filter { it.triggerAtMillis >= now.toEpochMilliseconds() }
        .minByOrNull { it.triggerAtMillis }
}

/**
 * The next alert of [event] to ring on [device] at or after [now]: its own enabled alerts and the
 * app-wide [defaults] that apply to it and that it has not switched off, as each rings there.
 */
fun nextNotificationOn(
    event: EventSeries,
    device: String,
    defaults: AppEventDefaults,
    now: Instant,
    skip: (RuleOutput) -> Boolean,
): ScheduledAlert? {
    val own = event.alerts.filter { it.enabled }
    val inherited = defaults.applicableTo(event.kind, event.allDay)
        .map { it.alert }
        .filter { it.enabled && it.id !in event.disabledDefaultAlerts }
    val ringing = (own + inherited).distinctBy { it.id }.mapNotNull { it.forDevice(device) }
    return event.nextNotification(ringing, now, skip = skip)
}
