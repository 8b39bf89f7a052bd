package com.ralrazo.models

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.datatypes.TreeSet
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/** How an alert rings: as a full-screen alarm or as a notification. */
enum class EventAlertType {
    ALARM,
    NOTIFICATION,
}

/** How an alert rings on one device; [OFF] leaves that device silent. */
enum class AlertMode {
    ALARM,
    NOTIFICATION,
    OFF,
}

/** How a ringing alert looks: the usual way, or counting down to the item. */
enum class AlertDisplayStyle {
    STANDARD,
    COUNTDOWN,
}

/** Whether an alert rings once, or nags: rings again every interval until it is dealt with. */
enum class AlertEnforcementMode {
    ONCE,
    NAG,
}

/** What an alert's offset is measured from, and in which direction. */
enum class NotificationTriggerType {
    BEFORE_EVENT,
    DURING_EVENT_AFTER_EVENT_STARTS,
    DURING_EVENT_BEFORE_EVENT_ENDS,
    AFTER_EVENT,
}

/**
 * One alert of an item. It rings either at a clock time on a day counted from the occurrence's
 * day ([time]), or at [timeOffsetMinutes] from the start or end as [triggerType] says. [rings]
 * holds how it rings on each device by key ("phone"); a device not listed rings as [type] says. A
 * nagging alert ([enforcement]) rings again every [reminderIntervalMs] milliseconds.
 */
data class EventAlert(
    val id: String,
    val title: String = "",
    val type: EventAlertType = EventAlertType.NOTIFICATION,
    val time: TimeWithDays? = null,
    val triggerType: NotificationTriggerType? = null,
    val timeOffsetMinutes: Duration? = null,
    val action: AlertAction? = null,
    val displayStyle: AlertDisplayStyle = AlertDisplayStyle.STANDARD,
    val rings: Map<String, AlertMode> = emptyMap(),
    val enabled: Boolean = true,
    val enforcement: AlertEnforcementMode = AlertEnforcementMode.ONCE,
    val reminderIntervalMs: Long = 0,
) {
    /** How the alert rings on [device]. */
    fun modeOn(device: String): AlertMode = rings[device] ?: when (type) {
        EventAlertType.ALARM -> AlertMode.ALARM
        EventAlertType.NOTIFICATION -> AlertMode.NOTIFICATION
    }

    /** The alert as it rings on [device], or null when it stays silent there. */
    fun forDevice(device: String): EventAlert? = when (modeOn(device)) {
        AlertMode.OFF -> null
        AlertMode.ALARM -> copy(type = EventAlertType.ALARM)
        AlertMode.NOTIFICATION -> copy(type = EventAlertType.NOTIFICATION)
    }

    fun withEnabled(enabled: Boolean): EventAlert = copy(enabled = enabled)

    /**
     * The moment the alert rings for an occurrence starting at [start] and lasting [duration],
     * read in [zone]. A clock-time alert rings at its time on the start's day moved by its day
     * offset; an offset alert rings before or after the start or end. With neither it rings at
     * the start.
     */
    fun ringsFor(start: LocalDateTime, duration: Duration, zone: TimeZone): Instant {
        time?.let { at ->
            return start.date.plus(at.daysOffset, DateTimeUnit.DAY).atTime(at.time).toInstant(zone)
        }
        val begins = start.toInstant(zone)
        val ends = begins + duration.toTotalMinutes().minutes
        val offset = (timeOffsetMinutes?.toTotalMinutes() ?: 0).minutes
        return when (triggerType) {
            NotificationTriggerType.BEFORE_EVENT -> begins - offset
            NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> begins + offset
            NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> ends - offset
            NotificationTriggerType.AFTER_EVENT -> ends + offset
            null -> begins
        }
    }
}

/** Reads and writes an alert's per-device modes as text: "phone=ALARM,watch=OFF". */
object AlertDevices {
    fun encode(rings: Map<String, AlertMode>): String =
        rings.entries.joinToString(",") { (device, mode) -> "$device=${mode.name}" }

    /** Entries that do not read as device=MODE are skipped. */
    fun decode(text: String?): Map<String, AlertMode> =
        text.orEmpty().split(',').mapNotNull { entry ->
            val device = entry.substringBefore('=', "").trim()
            val mode = AlertMode.entries.firstOrNull { it.name == entry.substringAfter('=', "").trim() }
            if (device.isEmpty() || mode == null) null else device to mode
        }.toMap()
}

/** The order alerts are kept in: by the minutes of their clock time (none counts as 0), then id. */
fun alertOrder(): Comparator<EventAlert> = compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id }

/** An empty alert set in [alertOrder]. */
fun emptyAlertSet(): TreeSet<EventAlert> = TreeSet(alertOrder())

/**
 * A reminder's one alert, ringing as [alertType] at [reminderTime] on its day, with [reminderAction]
 * to run; null when no alert type is given.
 */
fun reminderAlertSet(
    id: String,
    reminderTime: kotlinx.datetime.LocalTime,
    alertType: EventAlertType?,
    reminderAction: AlertAction? = null,
): TreeSet<EventAlert>? {
    alertType ?: return null
    return emptyAlertSet().apply {
        add(EventAlert(id = id, type = alertType, time = TimeWithDays(reminderTime, 0), action = reminderAction))
    }
}

/**
 * The alerts a new deadline starts with: a notification the day before and one an hour before,
 * both counting down. [newId] gives each its id.
 */
fun deadlineDefaultAlerts(newId: () -> String): TreeSet<EventAlert> = emptyAlertSet().apply {
    add(
        EventAlert(
            id = newId(),
            triggerType = NotificationTriggerType.BEFORE_EVENT,
            timeOffsetMinutes = Duration(days = 1),
            displayStyle = AlertDisplayStyle.COUNTDOWN,
        )
    )
    add(
        EventAlert(
            id = newId(),
            triggerType = NotificationTriggerType.BEFORE_EVENT,
            timeOffsetMinutes = Duration(hours = 1),
            displayStyle = AlertDisplayStyle.COUNTDOWN,
        )
    )
}

/** Which items a default alert applies to. */
enum class DefaultAlertScope {
    TimedEvents,
    AllDayEvents,
    EveryEvent;

    /** Whether the scope covers an item that is, or is not, all day. */
    fun appliesTo(allDay: Boolean): Boolean = when (this) {
        TimedEvents -> !allDay
        AllDayEvents -> allDay
        EveryEvent -> true
    }
}

/** A default alert and the items it applies to. */
data class DefaultAlert(val alert: EventAlert, val scope: DefaultAlertScope)

/** The app-wide default alerts, given to items that do not switch them off. */
data class AppEventDefaults(val alerts: List<DefaultAlert> = emptyList()) {
    /** The defaults with the alert [id] switched on or off. */
    fun withEnabled(id: String, enabled: Boolean): AppEventDefaults =
        copy(alerts = alerts.map { if (it.alert.id == id) it.copy(alert = it.alert.withEnabled(enabled)) else it })

    /** The defaults with [saved] in place of the one with its id, or added at the end. */
    fun withSaved(saved: DefaultAlert): AppEventDefaults =
        if (alerts.any { it.alert.id == saved.alert.id }) {
            copy(alerts = alerts.map { if (it.alert.id == saved.alert.id) saved else it })
        } else {
            copy(alerts = alerts + saved)
        }

    /** The defaults without the alert [id]. */
    fun without(id: String): AppEventDefaults = copy(alerts = alerts.filterNot { it.alert.id == id })

    /**
     * The defaults that apply to an item of [kind] that is, or is not, all day. A reminder rings
     * by its own alert, so none apply to it.
     */
    fun applicableTo(kind: CalendarItemKind, allDay: Boolean): List<DefaultAlert> =
        if (kind == CalendarItemKind.Reminder) emptyList() else alerts.filter { it.scope.appliesTo(allDay) }

    companion object {
        /**
         * The defaults as first shipped: the countdown alert alone, on or off, ringing
         * [countdownLeadMinutes] before every event starts.
         */
        fun fromCountdown(countdownEnabled: Boolean, countdownLeadMinutes: Int): AppEventDefaults = AppEventDefaults(
            listOf(
                DefaultAlert(
                    EventAlert(
                        id = "app-default-countdown",
                        triggerType = NotificationTriggerType.BEFORE_EVENT,
                        timeOffsetMinutes = Duration.fromMinutes(countdownLeadMinutes),
                        displayStyle = AlertDisplayStyle.COUNTDOWN,
                        enabled = countdownEnabled,
                    ),
                    DefaultAlertScope.EveryEvent,
                ),
            ),
        )

        /** The default a new install ships with: a countdown from 15 minutes before a timed event. */
        fun builtInCountdown(): DefaultAlert = DefaultAlert(
            alert = EventAlert(
                id = "app-default-countdown",
                triggerType = NotificationTriggerType.BEFORE_EVENT,
                timeOffsetMinutes = Duration(minutes = 15),
                displayStyle = AlertDisplayStyle.COUNTDOWN,
            ),
            scope = DefaultAlertScope.TimedEvents,
        )
    }
}

/** One tag's default alerts as an item gets them. */
data class TagDefaultAlerts(val tag: EventTag, val alerts: List<EventAlert>)

/**
 * The default alerts an item gets: each tag's own ([byTag]) and the app-wide ones ([overall]).
 * [offByTag] names, by alert id, the tag whose settings switch that default off.
 */
data class EventDefaultAlerts(
    val byTag: List<TagDefaultAlerts> = emptyList(),
    val overall: List<EventAlert> = emptyList(),
    val offByTag: Map<String, EventTag> = emptyMap(),
) {
    fun isEmpty(): Boolean = byTag.all { it.alerts.isEmpty() } && overall.isEmpty()
}

/** The alerts that ring on one device: the item's own and the defaults still switched on. */
data class RingingAlerts(val own: List<EventAlert>, val defaults: List<EventAlert>) {
    val size: Int get() = own.size + defaults.size
}

/**
 * What rings on [device]: the enabled [own] alerts, and the enabled defaults that are neither in
 * [switchedOff] nor switched off by a tag (each id once), as each rings on that device.
 */
fun ringingAlerts(
    own: Iterable<EventAlert>,
    defaults: EventDefaultAlerts,
    switchedOff: Set<String>,
    device: String = "phone",
): RingingAlerts = RingingAlerts(
    own = own.filter { it.enabled }.mapNotNull { it.forDevice(device) },
    defaults = (defaults.byTag.flatMap { it.alerts } + defaults.overall)
        .distinctBy { it.id }
        .filter { it.enabled && it.id !in switchedOff && it.id !in defaults.offByTag }
        .mapNotNull { it.forDevice(device) },
)

/**
 * The default alerts an item of [kind] gets: each of its [tags]' own, the app-wide [appDefaults]
 * that apply to it, and which app-wide ones a tag switches off. A partner's item ([fromPartner])
 * rings by its owner's choices, and a series that never occurs itself ([relation]) rings through
 * its shifts, so neither gets any.
 */
fun defaultsFor(
    appDefaults: AppEventDefaults,
    kind: CalendarItemKind,
    allDay: Boolean,
    tags: List<EventTag>,
    relation: EventRelation,
    fromPartner: Boolean,
): EventDefaultAlerts {
    if (fromPartner || relation.neverOccurs) return EventDefaultAlerts()
    val real = tags.normalisedTags()
    return EventDefaultAlerts(
        byTag = real.filter { it.defaults.alarmNotifications.isNotEmpty() }
            .map { TagDefaultAlerts(it, it.defaults.alarmNotifications) },
        overall = appDefaults.applicableTo(kind, allDay).map { it.alert },
        offByTag = real.flatMap { tag -> tag.defaults.disabledOverallAlerts.map { it to tag } }.toMap(),
    )
}
