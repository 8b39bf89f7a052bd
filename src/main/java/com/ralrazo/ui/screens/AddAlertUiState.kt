package com.ralrazo.ui.screens

import com.ralrazo.alertaction.ActionStep
import com.ralrazo.alertaction.AlertDevice
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.AlertAction
import com.ralrazo.models.AlertMode
import com.ralrazo.models.DefaultAlertScope
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventDefaultAlerts
import com.ralrazo.models.EventLink
import com.ralrazo.models.PhoneNumber

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

data class AddAlertUiState(
    val alertName: String = "",
    val eventName: String,
    val existingAlarms: TreeSet<EventAlert> = TreeSet(
        compareBy<EventAlert> {
            /**
             * An alert without a time sorts the same as one whose toMinutes() is 0. The id breaks
             * ties, so alerts at the same time keep a fixed order.
             */
            it.time?.toMinutes() ?: 0
        }.thenBy { it.id }
    ),

    /// Create vs full edit of an existing alarm.
    val screenMode: AlarmScreenMode = AlarmScreenMode.Create,
    /// Standard alarm vs countdown.
    val kind: AlarmKind = AlarmKind.Alarm,
    val triggerMode: TriggerMode = TriggerMode.ExactTime,
    /// Trigger time for the exact-time mode, with its day offset.
    val exactTime: TimeWithDays = TimeWithDays(LocalTime(9, 0), 0),
    val relativeWhen: RelativeWhen = RelativeWhen.Before,
    val duringOption: DuringOptions = DuringOptions.AfterEventStarts,
    /// Offset used for Before/After triggers.
    val relativeDuration: Duration = Duration(0, 0),
    val showDurationPicker: Boolean = false,

    val eventDuration: Duration = Duration.maxDuration(),
    val eventStartTime: LocalTime? = null,
    val eventDate: LocalDate? = null,

    /// Optional capability action ("Do:") chosen for this alert.
    val action: AlertAction? = null,
    val actionStep: ActionStep? = null,
    /// Enables an optional ongoing/progress notification while the
    /// capability action runs.
    val liveUpdates: Boolean = true,

    val editingAlertId: String? = null,
    val editingDefault: EventAlert? = null,
    /// True when [editingDefault] is changed for this event only (see oneOffEditState).
    val oneOffEdit: Boolean = false,
    val rings: Map<String, AlertMode>? = null,
    val fromBeforeDevices: Boolean = false,
    val showsCountdown: Boolean = false,
    val enabled: Boolean = true,
    /// Why the screen was opened to configure global defaults.
    val defaultScope: DefaultAlertScope? = null,
    val eventDefaults: EventDefaultAlerts = EventDefaultAlerts(),
    /// IDs of removed global defaults for this event.
    val disabledDefaults: Set<String> = emptySet(),

    val devices: List<AlertDevice> = emptyList(),
    val links: List<EventLink> = emptyList(),
    val pendingLink: EventLink? = null,
    val phoneNumbers: List<PhoneNumber> = emptyList(),
    val pendingPhoneNumber: PhoneNumber? = null,
    val defaultsApplied: Boolean = false,

    /// When set, the alert is configured for a task titled [eventName]
    /// rather than a calendar event (see [forTask]); no countdown applies.
    val taskName: String? = null,
) {
    val forTask: Boolean
        get() = taskName != null

    // A task never counts down, even when kind is Countdown.
    val countdown: Boolean
        get() = !forTask && (showsCountdown || kind == AlarmKind.Countdown)

    // Checks the phone and every known or ringing device, not only those in devices.
    val anyNotification: Boolean
        get() = deviceKeys().any { modeFor(it) == AlertMode.NOTIFICATION }

    val anyAlarm: Boolean
        get() = deviceKeys().any { modeFor(it) == AlertMode.ALARM }

    // A name is used unless this is a task, or a countdown that only notifies. For example, a
    // countdown whose devices ring only as NOTIFICATION, with none as ALARM, gives false.
    val usesName: Boolean
        get() = !forTask && (!countdown || !anyNotification || anyAlarm)

    // Keeps only links whose kind is a meeting. Other links stay in links.
    val meetingLinks: List<EventLink>
        get() = links.filter { it.kind.isMeeting }

    /// How the alert rings on [device]: its chosen mode, else the phone rings as [kind] says and
    /// any other device stays silent.
    fun modeFor(device: String): AlertMode = rings?.get(device) ?: when {
        device != "phone" -> AlertMode.OFF
        kind == AlarmKind.Alarm -> AlertMode.ALARM
        else -> AlertMode.NOTIFICATION
    }

    /// Where the alert hangs off the event: a set time, or before/after its start or end.
    val anchor: AlertAnchor
        get() = when {
            triggerMode == TriggerMode.ExactTime -> AlertAnchor.SetTime
            relativeWhen == RelativeWhen.Before -> AlertAnchor.BeforeStart
            relativeWhen == RelativeWhen.After -> AlertAnchor.AfterEnd
            duringOption == DuringOptions.AfterEventStarts -> AlertAnchor.AfterStart
            else -> AlertAnchor.BeforeEnd
        }

    /// The phone plus every known device and every device with a ring mode, without duplicates.
    fun deviceKeys(): List<String> =
        (listOf("phone") + devices.map { it.key } + (rings ?: emptyMap()).keys).distinct()
}
