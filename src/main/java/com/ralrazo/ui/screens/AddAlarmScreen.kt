package com.ralrazo.ui.screens

import com.ralrazo.alertaction.ActionStep
import com.ralrazo.alertaction.AlertActionPicker
import com.ralrazo.alertaction.AlertActionRow
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.AlertDisplayStyle
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventLink
import com.ralrazo.models.NotificationTriggerType
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.alertOrder
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import com.ralrazo.ui.new_event.parseDuration
import com.ralrazo.ui.sheets.LocalSubPanelHost
import kotlinx.datetime.LocalTime
import java.util.UUID

// The add/edit alert screen shared by an event's page, a task, a tag's defaults, the app-wide
// defaults and the setup wizard. It edits an [AddAlertUiState]; the caller keeps the state and
// decides what saving means (applyToAlerts, toEventNotification, toDefaultAlert).

/** The anchors offered for an event's alert, in pill order. */
private val EVENT_ANCHORS = listOf(
    AlertAnchor.BeforeStart, AlertAnchor.AfterStart, AlertAnchor.BeforeEnd, AlertAnchor.AfterEnd, AlertAnchor.SetTime,
)

/** Day offsets of a set-time alert, with their labels, in pill order. */
private val DAY_OFFSETS = listOf(-1 to "Day Before", 0 to "On the Day", 1 to "Day After")

/**
 * The alert editor. In [AlarmScreenMode.List] it lists [AddAlertUiState.existingAlarms] with an
 * "Add Alert" row; in [AlarmScreenMode.Create] it edits one alert: its kind, when it rings and
 * its name. Every change goes out through [onStateChange]; "Save" hands the state to [onSave],
 * "Cancel" calls [onBack].
 *
 * @param links The event's links, offered to the alert's action.
 * @param phoneNumbers The event's phone numbers, offered to the alert's action.
 * @param isEditing Whether an existing alert is being changed (titles the screen).
 * @param allowDelete Whether a Delete button is offered when [onDelete] is given.
 * @param isEventAlert False for the app-wide defaults, which have no single event.
 * @param fromEvent False when opened from a tag, whose alerts have no event of their own.
 */
@Composable
fun AddAlarmScreen(
    state: AddAlertUiState,
    onStateChange: (AddAlertUiState) -> Unit,
    onSave: (AddAlertUiState) -> Unit,
    onBack: () -> Unit,
    links: List<EventLink> = state.links,
    phoneNumbers: List<PhoneNumber> = state.phoneNumbers,
    isEditing: Boolean = state.editingAlertId != null || state.editingDefault != null,
    allowDelete: Boolean = true,
    isEventAlert: Boolean = true,
    onDelete: (() -> Unit)? = null,
    fromEvent: Boolean = true,
) {
    val colors = LocalCalendarColors.current
    val shown = state.copy(links = links, phoneNumbers = phoneNumbers)
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            SheetGrabber()
            when (state.screenMode) {
                AlarmScreenMode.List -> AlertList(shown, onStateChange, fromEvent)
                AlarmScreenMode.Create -> AlertForm(shown, onStateChange, isEditing, isEventAlert)
            }
        }
        if (state.screenMode == AlarmScreenMode.Create && allowDelete && onDelete != null) {
            TextRow("Delete Alert", colors.accent, onDelete)
        }
        BottomActionBar(
            confirmText = if (state.screenMode == AlarmScreenMode.List) "Done" else "Save",
            onDismiss = onBack,
            onConfirm = {
                // The list has nothing to save of its own; it closes as its changes were made.
                if (state.screenMode == AlarmScreenMode.List) onBack() else onSave(shown)
            },
        )
    }
    // The alert's action ("Do:") is chosen over the form, step by step, in sheets of its own
    // rather than in a page's side panel, which lies under this screen.
    state.actionStep?.let { step -> CompositionLocalProvider(LocalSubPanelHost provides null) {
        AlertActionPicker(
            step = step,
            current = state.action,
            contextLine = state.taskName ?: state.eventName,
            onStepChange = { onStateChange(shown.copy(actionStep = it)) },
            onPicked = { onStateChange(shown.copy(action = it, actionStep = null)) },
            onClear = { onStateChange(shown.copy(action = null, actionStep = null)) },
            onCancel = { onStateChange(shown.copy(actionStep = null)) },
            links = links,
            linksBelongToEvent = fromEvent,
            phoneNumbers = phoneNumbers,
            phoneNumbersBelongToEvent = fromEvent,
        )
    } }
}

/** The alerts already set, each opening its editor, and a row to add another. */
@Composable
private fun AlertList(state: AddAlertUiState, onStateChange: (AddAlertUiState) -> Unit, fromEvent: Boolean) {
    val colors = LocalCalendarColors.current
    AlarmHeader(state.eventName, if (fromEvent) "Alerts" else "Tag Alerts")
    state.existingAlarms.forEach { alert ->
        TextRow(describeAlert(alert), colors.text) {
            onStateChange(
                alert.toUiState(state.eventName, state.existingAlarms, state.eventDuration, state.eventStartTime)
                    .copy(eventDate = state.eventDate, links = state.links, phoneNumbers = state.phoneNumbers,
                        disabledDefaults = state.disabledDefaults, eventDefaults = state.eventDefaults),
            )
        }
    }
    state.eventDefaults.overall.filter { it.id !in state.disabledDefaults }.forEach { alert ->
        TextRow("${describeAlert(alert)} (default)", colors.muted) {
            onStateChange(
                alert.oneOffEditState(state.eventName, state.existingAlarms, state.eventDuration, state.eventStartTime)
                    .copy(eventDate = state.eventDate, links = state.links, phoneNumbers = state.phoneNumbers,
                        disabledDefaults = state.disabledDefaults, eventDefaults = state.eventDefaults),
            )
        }
    }
    TextRow("Add Alert", colors.accent) {
        onStateChange(state.copy(screenMode = AlarmScreenMode.Create, editingAlertId = null, editingDefault = null))
    }
}

/** One alert's fields: kind, anchor, offset or set time, and its name. */
@Composable
private fun AlertForm(
    state: AddAlertUiState,
    onStateChange: (AddAlertUiState) -> Unit,
    isEditing: Boolean,
    isEventAlert: Boolean,
) {
    val title = when {
        state.forTask -> "Task Alert"
        isEditing -> "Edit Alert"
        else -> "New Alert"
    }
    AlarmHeader(state.taskName ?: state.eventName, title)
    AppliesToSection(state, onStateChange)
    // A task's alert never counts down, so it offers the two ringing kinds only.
    val kinds = if (state.forTask) AlarmKind.entries.filter { it != AlarmKind.Countdown } else AlarmKind.entries
    LabeledField("KIND") {
        SegmentedPill(
            options = kinds.map { it.name },
            selectedIndex = kinds.indexOf(state.kind).coerceAtLeast(0),
            onSelectionChange = { onStateChange(state.copy(kind = kinds[it])) },
            modifier = Modifier.fillMaxWidth(),
            size = SegmentedPillSize.Compact,
        )
    }
    // A default for all-day events (or any time-only scope) rings at a set time only, so it has
    // no choice of when to show.
    val anchors = if (!isEventAlert && state.defaultScope?.setTimeOnly == true) listOf(AlertAnchor.SetTime) else EVENT_ANCHORS
    if (anchors.size > 1) LabeledField("WHEN") {
        SegmentedPill(
            options = anchors.map { it.short.replace('\n', ' ') },
            selectedIndex = anchors.indexOf(state.anchor).coerceAtLeast(0),
            onSelectionChange = { onStateChange(state.withAnchor(anchors[it])) },
            modifier = Modifier.fillMaxWidth(),
            size = SegmentedPillSize.Compact,
        )
    }
    if (state.anchor == AlertAnchor.SetTime) {
        SetTimeFields(state, onStateChange)
    } else {
        OffsetField(state, onStateChange)
    }
    if (state.usesName) {
        LabeledField("NAME") {
            OutlinedTextField(
                value = state.alertName,
                onValueChange = { onStateChange(state.copy(alertName = it)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text(state.eventName) },
            )
        }
    }
    AlertActionRow(
        action = state.action,
        onOpen = { onStateChange(state.copy(actionStep = ActionStep.Choose)) },
        onClear = { onStateChange(state.copy(action = null)) },
    )
}

/** The offset of a relative alert, typed as "15m", "1h30m" or "1d". */
@Composable
private fun OffsetField(state: AddAlertUiState, onStateChange: (AddAlertUiState) -> Unit) {
    var text by remember(state.editingAlertId, state.anchor) { mutableStateOf(state.relativeDuration.toString()) }
    LabeledField(state.anchor.fieldLabel) {
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                onStateChange(state.copy(relativeDuration = parseDuration(it)))
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
    }
}

/** The clock time ("HH:MM") and day of a set-time alert. */
@Composable
private fun SetTimeFields(state: AddAlertUiState, onStateChange: (AddAlertUiState) -> Unit) {
    val time = state.exactTime.time
    var text by remember(state.editingAlertId) { mutableStateOf(formatHourMinute(time)) }
    LabeledField(AlertAnchor.SetTime.fieldLabel) {
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                // Half-typed times are kept as text only; the state moves once it reads as a time.
                parseHourMinute(it)?.let { parsed ->
                    onStateChange(state.copy(exactTime = state.exactTime.copy(time = parsed)))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
    }
    LabeledField("DAY") {
        SegmentedPill(
            options = DAY_OFFSETS.map { it.second },
            selectedIndex = DAY_OFFSETS.indexOfFirst { it.first == state.exactTime.daysOffset },
            onSelectionChange = { onStateChange(state.copy(exactTime = state.exactTime.copy(daysOffset = DAY_OFFSETS[it].first))) },
            modifier = Modifier.fillMaxWidth(),
            size = SegmentedPillSize.Compact,
        )
    }
}

/** A full-width tappable line of text in a bordered box. */
@Composable
private fun TextRow(text: String, colour: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(shape)
            .background(colors.surface2)
            .border(1.dp, colors.border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, color = colour, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = LocalBodyFontFamily.current)
        }
    }
}

/** This state moved to [anchor]: a set time, or an offset before/after the start or end. */
fun AddAlertUiState.withAnchor(anchor: AlertAnchor): AddAlertUiState = when (anchor) {
    AlertAnchor.SetTime -> copy(triggerMode = TriggerMode.ExactTime)
    AlertAnchor.BeforeStart -> copy(triggerMode = TriggerMode.RelativeToEvent, relativeWhen = RelativeWhen.Before)
    AlertAnchor.AfterEnd -> copy(triggerMode = TriggerMode.RelativeToEvent, relativeWhen = RelativeWhen.After)
    AlertAnchor.AfterStart -> copy(
        triggerMode = TriggerMode.RelativeToEvent,
        relativeWhen = RelativeWhen.During,
        duringOption = DuringOptions.AfterEventStarts,
    )
    AlertAnchor.BeforeEnd -> copy(
        triggerMode = TriggerMode.RelativeToEvent,
        relativeWhen = RelativeWhen.During,
        duringOption = DuringOptions.BeforeEventEnds,
    )
}

/** "15m before start", "at 09:00 the day before": how an alert rings, for the list. */
fun describeAlert(alert: EventAlert): String {
    val name = alert.title.ifBlank { null }?.let { "$it: " } ?: ""
    alert.time?.let { at ->
        val day = when (at.daysOffset) {
            -1 -> "the day before"
            0 -> "on the day"
            1 -> "the day after"
            else -> if (at.daysOffset < 0) "${-at.daysOffset} days before" else "${at.daysOffset} days after"
        }
        return "${name}at ${formatHourMinute(at.time)} $day"
    }
    val offset = alert.timeOffsetMinutes ?: Duration()
    val where = when (alert.triggerType) {
        NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> "after start"
        NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> "before end"
        NotificationTriggerType.AFTER_EVENT -> "after end"
        NotificationTriggerType.BEFORE_EVENT, null -> "before start"
    }
    return "$name$offset $where"
}

private fun formatHourMinute(time: LocalTime): String =
    "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"

/** "9:05" or "09:05" as a time; null for anything else. */
private fun parseHourMinute(text: String): LocalTime? {
    val match = Regex("""^\s*(\d{1,2}):(\d{2})\s*$""").find(text) ?: return null
    val hour = match.groupValues[1].toInt()
    val minute = match.groupValues[2].toInt()
    return if (hour in 0..23 && minute in 0..59) LocalTime(hour, minute) else null
}

// ── Conversions ─────────────────────────────────────────────────────────────────────────

/**
 * This alert as editor state for an event named [eventName] that starts at [eventStart] and
 * lasts [eventDuration]; [existingAlarms] are the event's alerts, kept for the save.
 */
fun EventAlert.toUiState(
    eventName: String,
    existingAlarms: TreeSet<EventAlert>,
    eventDuration: Duration,
    eventStart: LocalTime?,
): AddAlertUiState {
    val base = AddAlertUiState(
        alertName = title,
        eventName = eventName,
        existingAlarms = existingAlarms,
        screenMode = AlarmScreenMode.Create,
        kind = when {
            displayStyle == AlertDisplayStyle.COUNTDOWN -> AlarmKind.Countdown
            type == EventAlertType.ALARM -> AlarmKind.Alarm
            else -> AlarmKind.Notification
        },
        relativeDuration = timeOffsetMinutes ?: Duration(0, 0),
        eventDuration = eventDuration,
        eventStartTime = eventStart,
        action = action,
        editingAlertId = id,
        rings = rings.ifEmpty { null },
        showsCountdown = displayStyle == AlertDisplayStyle.COUNTDOWN,
        enabled = enabled,
    )
    time?.let { return base.copy(triggerMode = TriggerMode.ExactTime, exactTime = it) }
    return base.withAnchor(
        when (triggerType) {
            NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> AlertAnchor.AfterStart
            NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> AlertAnchor.BeforeEnd
            NotificationTriggerType.AFTER_EVENT -> AlertAnchor.AfterEnd
            NotificationTriggerType.BEFORE_EVENT, null -> AlertAnchor.BeforeStart
        },
    )
}

/**
 * The alert this state describes. It keeps the id of the alert being edited; a new alert (or a
 * one-off copy of a default) gets a fresh id.
 */
fun AddAlertUiState.toEventNotification(): EventAlert {
    val setTime = anchor == AlertAnchor.SetTime
    return EventAlert(
        id = editingAlertId ?: UUID.randomUUID().toString(),
        title = if (usesName) alertName else "",
        type = if (kind == AlarmKind.Alarm || anyAlarm) EventAlertType.ALARM else EventAlertType.NOTIFICATION,
        time = if (setTime) exactTime else null,
        triggerType = when (anchor) {
            AlertAnchor.SetTime -> null
            AlertAnchor.BeforeStart -> NotificationTriggerType.BEFORE_EVENT
            AlertAnchor.AfterStart -> NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS
            AlertAnchor.BeforeEnd -> NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS
            AlertAnchor.AfterEnd -> NotificationTriggerType.AFTER_EVENT
        },
        timeOffsetMinutes = if (setTime) null else relativeDuration,
        action = action,
        displayStyle = if (countdown) AlertDisplayStyle.COUNTDOWN else AlertDisplayStyle.STANDARD,
        rings = rings ?: emptyMap(),
        enabled = enabled,
    )
}

/**
 * [alerts] with the alert [state] describes put in: it replaces the alert of the same id (the one
 * being edited) or joins as a new one.
 */
fun applyToAlerts(state: AddAlertUiState, alerts: Iterable<EventAlert>): TreeSet<EventAlert> {
    val saved = state.toEventNotification()
    return TreeSet(alertOrder()).apply {
        alerts.filter { it.id != saved.id }.forEach { add(it) }
        add(saved)
    }
}

/** [current] links plus the one the saved alert's action picked, when it is new. */
fun linksAfterSave(saved: AddAlertUiState, current: List<EventLink>): List<EventLink> {
    val picked = saved.pendingLink ?: return current
    return if (current.any { it.id == picked.id || it.url == picked.url }) current else current + picked
}

/** [current] phone numbers plus the one the saved alert's action picked, when it is new. */
fun numbersAfterSave(saved: AddAlertUiState, current: List<PhoneNumber>): List<PhoneNumber> {
    val picked = saved.pendingPhoneNumber ?: return current
    return if (current.any { it.id == picked.id || it.number == picked.number }) current else current + picked
}
