package com.ralrazo.ui.screens.setup_wizard

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.AlertDisplayStyle
import com.ralrazo.models.AlertMode
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.DefaultAlert
import com.ralrazo.models.DefaultAlertScope
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.NotificationTriggerType
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * The alert options offered by the setup wizard. The built-in countdown is among them, not
 * added by hand.
 */
val SETUP_ALERT_OPTIONS: List<SetupAlertOption> = listOf(
    SetupAlertOption(
        DefaultAlert(
            alert = notification("setup-day-before", "%t tomorrow", TimeWithDays(LocalTime(18, 0), -1)),
            scope = DefaultAlertScope.EveryEvent,
        ),
        description = "The Day Before, 18:00",
    ),
    SetupAlertOption(
        DefaultAlert(
            alert = notification("setup-hour-before", "%t %tml", before = 60),
            scope = DefaultAlertScope.TimedEvents,
        ),
        description = "1 Hour Before",
    ),
    SetupAlertOption(
        default = AppEventDefaults.builtInCountdown(),
        description = "15 Minute Countdown",
        preChecked = true,
    ),
    SetupAlertOption(
        DefaultAlert(
            alert = EventAlert(
                id = "setup-ring",
                title = "%t %tml",
                type = EventAlertType.ALARM,
                triggerType = NotificationTriggerType.BEFORE_EVENT,
                timeOffsetMinutes = Duration(minutes = 10),
                rings = mapOf("phone" to AlertMode.ALARM),
            ),
            scope = DefaultAlertScope.TimedEvents,
        ),
        description = "10 Minutes Before",
    ),
    SetupAlertOption(
        DefaultAlert(
            alert = notification("setup-all-day-morning", "%t today", TimeWithDays(LocalTime(8, 0), 0)),
            scope = DefaultAlertScope.AllDayEvents,
        ),
        description = "08:00 on the Day",
    ),
)

/**
 * Pass either `at` for a fixed clock time or `before` for minutes ahead of the start. The trigger
 * type is set only when `before` is given, so with neither the alert has no time and no trigger,
 * and reads and rings as "At the Start".
 */
private fun notification(
    id: String,
    message: String,
    at: TimeWithDays? = null,
    before: Int? = null,
) = EventAlert(
    id = id,
    title = message,
    type = EventAlertType.NOTIFICATION,
    time = at,
    triggerType = before?.let { NotificationTriggerType.BEFORE_EVENT },
    timeOffsetMinutes = before?.let { Duration(minutes = it) },
    rings = mapOf("phone" to AlertMode.NOTIFICATION),
)

/** The option's title, keyed off when it rings. */
fun DefaultAlert.setupTitle(): String {
    // A fixed clock time takes precedence over any trigger for the title.
    alert.time?.let { at ->
        val clock = clockText(at.time.hour * 60 + at.time.minute)
        return when (at.daysOffset) {
            -1 -> "The Day Before, $clock"
            0 -> "$clock on the Day"
            1 -> "The Day After, $clock"
            else -> clock
        }
    }
    val minutes = alert.timeOffsetMinutes.toString()
    return when (alert.triggerType) {
        NotificationTriggerType.BEFORE_EVENT -> "$minutes Before"
        NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> "$minutes After the Start"
        NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> "$minutes Before the End"
        NotificationTriggerType.AFTER_EVENT -> "$minutes After"
        null -> "At the Start"
    }
}

/**
 * Pre-checked the first time, afterwards whatever was kept. A user who scraps every default
 * is not offered them again.
 *
 * [suggest] turns the first-time suggestion on or off.
 */
fun initialSetupSelection(current: AppEventDefaults, suggest: Boolean = true): Set<String> {
    // Only the built-in countdown is present, as shipped.
    val untouched = current.alerts.map { it.alert.id } == listOf("app-default-countdown")
    // `untouched` already guarantees exactly one alert, and `&&` stops before `single()`
    // otherwise, so `single()` cannot throw here.
    return if (suggest && untouched && current.alerts.single().alert.enabled) {
        // Day-before, the countdown and the all-day morning alert.
        setOf("setup-day-before", "app-default-countdown", "setup-all-day-morning")
    } else {
        // What they had enabled, not merely what existed.
        current.alerts.filter { it.alert.enabled }.map { it.alert.id }.toSet()
    }
}

/**
 * Keeps the selected options out of the catalogue and the custom alerts. Anything the
 * catalogue does not know about is left exactly as it was.
 */
fun AppEventDefaults.withSetupChoice(selected: Set<String>, custom: List<DefaultAlert>): AppEventDefaults {
    val offered = SETUP_ALERT_OPTIONS.map { it.default } + custom
    val knownIds = offered.map { it.alert.id }.toSet()
    // The result is ordered as selected catalogue options, then selected custom alerts, then
    // unknown alerts. An unselected alert whose id is offered is dropped, while an unknown id is
    // kept even if unselected.
    return copy(alerts = offered.filter { it.alert.id in selected } + alerts.filter { it.alert.id !in knownIds })
}

// ─── What an option looks like, and when it rings ───────────────────────────────────────────

/** What an option looks like. */
private val EventAlert.kindLook: AlertKindLook
    get() = when {
        // Alarm mode is checked before the countdown style, so an alarm with countdown display
        // still looks like an alarm.
        modeOn("phone") == AlertMode.ALARM -> AlertKindLook.Alarm
        displayStyle == AlertDisplayStyle.COUNTDOWN -> AlertKindLook.Countdown
        else -> AlertKindLook.Notification
    }

/** Which events it applies to, as plain words. */
private val DefaultAlertScope.scopeWords: String
    get() = when (this) {
        DefaultAlertScope.TimedEvents -> "timed events"
        DefaultAlertScope.AllDayEvents -> "all-day events"
        DefaultAlertScope.EveryEvent -> "every event"
    }

// ─── When it rings, against one clock ───────────────────────────────────────────────────────

/** Name of the example appointment. */
private const val EXAMPLE_NAME = "Dentist"

/** Minutes into the visualiser's day — the time the worked example starts. */
private const val EXAMPLE_START = 10 * 60

/** Where the example's 40-minute appointment ends. */
private const val EXAMPLE_END = 10 * 60 + 40

/**
 * Where an alert rings on the example appointment's day, in minutes. Relative times are
 * measured against the example appointment; an absolute time is placed on its own.
 */
private fun ringsAt(alert: EventAlert): Int {
    // A fixed time wins over any trigger. The day offset shifts by whole days, so the day before
    // at 18:00 gives 1080 - 1440 = -360, which is before the example's midnight.
    alert.time?.let { return it.time.hour * 60 + it.time.minute + it.daysOffset * 24 * 60 }
    // A missing offset counts as zero, placing the alert on its anchor.
    val offset = alert.timeOffsetMinutes?.toTotalMinutes() ?: 0
    return when (alert.triggerType) {
        // For example, 60 minutes before gives 600 - 60 = 540, which is 09:00.
        NotificationTriggerType.BEFORE_EVENT -> EXAMPLE_START - offset
        NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> EXAMPLE_START + offset
        NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> EXAMPLE_END - offset
        NotificationTriggerType.AFTER_EVENT -> EXAMPLE_END + offset
        null -> EXAMPLE_START
    }
}

/** Short text for when an alert rings. */
private fun offLabel(alert: EventAlert): String {
    alert.time?.let { time ->
        val clock = clockText(time.time.hour * 60 + time.time.minute)
        return when (time.daysOffset) {
            -1 -> "$clock the day before"
            0 -> clock
            1 -> "$clock the day after"
            else -> "$clock ${time.daysOffset}d"
        }
    }
    return "${alert.timeOffsetMinutes} before"
}

/** Today's wall-clock on the device's clock, as an `Instant` the visualiser can place. */
private fun todayAt(minute: Int): Instant {
    val zone = TimeZone.currentSystemDefault()
    val today = Clock.System.now().toLocalDateTime(zone).date
    // `mod` folds a negative or next-day minute back into one day (-360 becomes 18:00), and the
    // date stays today whatever the day offset.
    val clock = LocalTime(minute.mod(24 * 60) / 60, minute.mod(60))
    return LocalDateTime(today, clock).toInstant(zone)
}

private fun clockText(minute: Int): String {
    // `mod` rather than `%` keeps the result non-negative: -360 becomes 1080, shown as "18:00".
    val wrapped = minute.mod(24 * 60)
    // Zero-pads both fields, so 545 reads "09:05".
    return "${(wrapped / 60).toString().padStart(2, '0')}:${(wrapped % 60).toString().padStart(2, '0')}"
}
