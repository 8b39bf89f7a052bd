/*
 * Keeps alerts that would already have rung away from a new, non-repeating item that is not a
 * reminder. defaultsShown trims the default lists. passedSeedIds finds seeded alarm notifications
 * whose ring time is before now; alertsToSave drops them and withHiddenSeeds adds them back to a
 * listed set. withSeeds must run first, because seeds are matched by reference.
 */
package com.ralrazo.ui.new_event

import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventDefaultAlerts
import com.ralrazo.models.emptyAlertSet
import com.ralrazo.models.storedTiming
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime

/**
 * The default alerts a new event at [NewEventFormState.startDate] should actually show,
 * leaving out those that would already have rung.
 */
internal fun NewEventFormState.defaultsShown(
    defaults: EventDefaultAlerts,
    now: Instant,
    timeZone: TimeZone,
): EventDefaultAlerts {
    if (!leavesOutPassedAlerts) return defaults
    fun ahead(alert: EventAlert) =
        !hasPassed(alert, now, timeZone)
    // A tag group whose alerts all passed is dropped whole, while overall may be left empty.
    return defaults.copy(
        byTag = defaults.byTag.mapNotNull { byTag ->
            byTag
                .copy(alerts = byTag.alerts.filter(::ahead))
                .takeUnless { it.alerts.isEmpty() }
        },
        overall = defaults.overall.filter(::ahead),
    )
}

/**
 * When nothing has passed, the existing set is returned as is rather than rebuilt.
 */
internal fun NewEventFormState.alertsToSave(
    now: Instant,
    timeZone: TimeZone,
): TreeSet<EventAlert> {
    val passed = passedSeedIds(now, timeZone)
    if (passed.isEmpty()) return alarmNotifications
    return alarmNotifications.filterNot { it.id in passed }.toAlertSet()
}

/**
 * Both fields hold the same instances, so the reference check in passedSeedIds still knows
 * unedited seeds.
 */
internal fun NewEventFormState.withSeeds(seeds: TreeSet<EventAlert>) =
    copy(seededAlerts = seeds.toList(), alarmNotifications = seeds)

/**
 * [listed] plus the alarm notifications among the [passedSeedIds] that [listed]
 * doesn't hold yet.
 */
internal fun NewEventFormState.withHiddenSeeds(
    listed: TreeSet<EventAlert>,
    now: Instant,
    timeZone: TimeZone,
): TreeSet<EventAlert> {
    val hidden = passedSeedIds(now, timeZone)
    if (hidden.isEmpty()) return listed
    // Ids already listed are skipped, so a hidden seed is never added twice.
    val listedIds = listed.mapTo(mutableSetOf()) { it.id }
    return (listed + alarmNotifications.filter { it.id in hidden && it.id !in listedIds})
        .toAlertSet()
}

private val NewEventFormState.leavesOutPassedAlerts: Boolean
    get() = isNewItem && whenMode == WhenMode.NoRepeat && kind != CalendarItemKind.Reminder

private fun NewEventFormState.hasPassed(alert: EventAlert, now: Instant, timeZone: TimeZone): Boolean {
    // The ring time comes from startDate at the stored start time; only a time strictly before now
    // counts as passed.
    val timing = kind.storedTiming(startTime, allDay, duration)
    return alert.ringsFor(
        startDate.atTime(timing.startTime),
        timing.duration,
        timeZone,
    ) < now
}
/**
 * The ids of the seeded alarm notifications that have already passed; [alertsToSave] drops them.
 */
internal fun NewEventFormState.passedSeedIds(now: Instant, timeZone: TimeZone): Set<String> {
    if (!leavesOutPassedAlerts) return emptySet()

    // An equal but different instance, such as one rebuilt after an edit, is not treated as a
    // seed.
    return alarmNotifications.filter { alert ->
        seededAlerts.any { it === alert } && hasPassed(alert, now, timeZone)
    }.mapTo(mutableSetOf()) { it.id }
}

private fun Iterable<EventAlert>.toAlertSet(): TreeSet<EventAlert> =
    fold(emptyAlertSet()) { set, alert -> set.apply { add(alert) } }
