package com.ralrazo.ui.screens.base_event.tasks

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventLink
import com.ralrazo.models.TaskGroup
import com.ralrazo.models.emptyAlertSet
import com.ralrazo.ui.sheetHeightFraction
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.components.OutlineChip
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.screens.AddAlarmScreen
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.AlarmHeader
import com.ralrazo.ui.screens.BottomActionBar
import com.ralrazo.ui.screens.LabeledField
import com.ralrazo.ui.screens.RelativeWhen
import com.ralrazo.ui.screens.SheetGrabber
import com.ralrazo.ui.screens.TriggerMode
import com.ralrazo.ui.screens.toEventNotification
import com.ralrazo.ui.screens.toUiState
import com.ralrazo.ui.screens.base_event.formatOccurrence
import com.ralrazo.ui.screens.base_event.alerts.alertQualifier
import com.ralrazo.ui.screens.base_event.alerts.resolvedAlertTime
import com.ralrazo.ui.sheets.AppBottomSheet
import com.ralrazo.ui.sheets.repeat.DayChip
import com.ralrazo.ui.sheets.repeat.DisableSheetKeyboardResize

import kotlinx.datetime.LocalTime

/**
 * Shows the add/edit sheet for the task in [TasksUi.form], or the shared alert screen
 * while that task's alert is being edited. Nothing is shown when no task is open.
 */

@Composable
fun TaskSheets(
    ui: TasksUi,
    eventStart: LocalTime,
    eventDuration: Duration,
    links: List<EventLink>,
) {
    // A null form means no task is open, so neither the task sheet nor the alert screen is
    // composed.
    val form = ui.form ?: return
    // The form as it was when this task was opened; any edit makes the current
    // form differ from it, which turns on AppBottomSheet's unsaved-changes handling.
    val opened = remember(form.id) { form.copy() }
    // While the alert editor is open it replaces the task sheet.
    form.alertSheet?.let { alert ->
        AddAlarmScreen(
            state = alert,
            onStateChange = { ui.form = form.copy(alertSheet = it) },
            onSave = { edited ->
                ui.form = form.copy(alert = edited.toEventNotification(), alertSheet = null)
            },
            onBack = { ui.form = form.copy(alertSheet = null) },
            links = links,
        )
        return
    }
    // Backing out of the alert editor sets alertSheet back to null, so opening and cancelling it
    // leaves the form equal to the snapshot and flags no unsaved change.
    TaskSheet(form, ui, eventStart, eventDuration, hasUnsavedChanges = form != opened)
}

/** Seeds the shared alert screen for the task: a new alert set relative to the event,
 * or an editable view of the task's own alert. The task's name (or "Task" when blank)
 * goes through as [AddAlertUiState.taskName] so the screen labels what it
 * configures. */
private fun alertSheetFor(
    ui: TasksUi,
    form: TaskForm,
    eventStart: LocalTime,
    eventDuration: Duration,
): AddAlertUiState {
    // The name is trimmed first, so a name of only spaces also falls back to "Task".
    val taskName = form.name.trim().ifEmpty { "Task" }
    // A task without an alert starts with a new one set Duration(1) before the event, relative to
    // the event.
    val existing = form.alert ?: return AddAlertUiState(
        eventName = ui.event.title,
        triggerMode = TriggerMode.RelativeToEvent,
        relativeWhen = RelativeWhen.Before,
        relativeDuration = Duration(1),
        eventDuration = eventDuration,
        eventStartTime = eventStart,
        taskName = taskName,
    )
    // No other alerts are passed in, so the editor sees the task's alert on its own, apart from
    // the event's alerts.
    return existing.toUiState(
        eventName = ui.event.title,
        existingAlarms = emptyAlertSet(),
        eventDuration = eventDuration,
        eventStart = eventStart,
    ).copy(taskName = taskName)
}

/**
 * The add/edit sheet: a grabber, an optional header, the task's fields in a scrolling
 * body and a bottom action bar that saves the task (or hides/shows an inherited one).
 */
@Composable
private fun TaskSheet(
    form: TaskForm,
    ui: TasksUi,
    eventStart: LocalTime,
    eventDuration: Duration,
    hasUnsavedChanges: Boolean,
) {
    // Whether the task is new decides the title, the bar label and whether a delete button is
    // offered.
    val isNew = form.isNew
    // A task with inheritedFrom set is treated as read-only in this sheet.
    val inherited = form.inheritedFrom != null
    val title = when {
        isNew -> "New Task"
        else -> "Edit Task"
    }
    // Dismissing clears ui.form, and TaskSheets then returns before composing anything.
    AppBottomSheet(
        onDismiss = { ui.form = null },
        title = title,
        helpTopic = "page.tasks",
        hasUnsavedChanges = hasUnsavedChanges,
    ) {
        // Keeps the sheet from resizing when the keyboard opens over its fields.
        DisableSheetKeyboardResize()
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(sheetHeightFraction())
                .padding(top = if (inSubPanel()) 0.dp else 12.dp),
        ) {
            SheetGrabber()
            // weight(1f) gives the scrolling body the height left over, which keeps the grabber
            // above and the action bar below fixed in place.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // The header is only shown outside a sub-panel.
                if (!inSubPanel()) AlarmHeader(ui.event.title, title)
                if (inherited) {
                    // A task inherited from the base event is read-only here; it can
                    // only be hidden or shown.
                    InheritedNote(form, ui)
                } else {
                    TaskFields(form, ui, eventStart, eventDuration)
                    // Existing tasks can be deleted from the scroll body.
                    if (!isNew) DeleteTaskButton { ui.delete(form.id) }
                }
            }
            // Hide/Show Task for an inherited task, otherwise Save Task for a new one
            // and Update Task for an existing one.
            val label = when {
                // The label names the action the tap performs, so a task that is hidden now offers
                // "Show Task".
                inherited -> if (form.hidden) "Show Task" else "Hide Task"
                isNew -> "Save Task"
                else -> "Update Task"
            }
            // An inherited task can always be hidden or shown. An own task needs a name that isn't
            // blank, so a name of only spaces keeps Save/Update disabled.
            val canConfirm = inherited || form.name.isNotBlank()
            BottomActionBar(
                modifier = Modifier,
                confirmText = label,
                onDismiss = { ui.form = null },
                onConfirm = { if (inherited) ui.setHidden(form.id, !form.hidden) else ui.save(form) },
                canConfirm = canConfirm,
            )
        }
    }
}

/**
 * The editable fields of a task that is not inherited: name, group, optional day scope and alert.
 * Each edit replaces ui.form with a changed copy.
 */
@Composable
private fun TaskFields(
    form: TaskForm,
    ui: TasksUi,
    eventStart: LocalTime,
    eventDuration: Duration,
) {
    // Name
    FormField(
        label = "Task Name",
        value = form.name,
        onValueChange = { ui.form = form.copy(name = it) },
        placeholder = "Task Name",
        capitalization = KeyboardCapitalization.Words,
    )

    // Group: a chip per group plus a "New Group" chip that reveals a name field.
    GroupPicker(form, ui)

    // Only a repeating event can limit the task to this day.
    if (ui.repeats) {
        AppliesTo(form, ui)
    }

    // Alert: the row opens the shared alert screen for the task.
    LabeledField("ALERT") {
        val alert = form.alert
        // ringsAt is null whenever there is no alert.
        val at = alert?.let { resolvedAlertTime(it, eventStart, eventDuration) }
        TaskAlertRow(
            alert = alert,
            ringsAt = at,
            onOpen = { ui.form = form.copy(alertSheet = alertSheetFor(ui, form, eventStart, eventDuration)) },
            onRemove = { ui.form = form.copy(alert = null) },
        )
    }
}

/**
 * Group choice. "None" stands for a null groupId, and each existing group has its own chip.
 * Creating a group is tracked through newGroupName, not groupId.
 */
@Composable
private fun GroupPicker(form: TaskForm, ui: TasksUi) {
    LabeledField("GROUP") {
        // The group chips wrap onto further lines.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A non-null newGroupName, even an empty string, means a group is being created. While
            // it is, no chip shows as selected and the "New Group" chip is hidden.
            val adding = form.newGroupName != null
            DayChip(
                label = "None",
                selected = form.groupId == null && !adding,
                onClick = { ui.form = form.copy(groupId = null, newGroupName = null) },
            )
            ui.tasks.groups.forEach { group: TaskGroup ->
                DayChip(
                    label = group.name,
                    selected = form.groupId == group.id && !adding,
                    onClick = { ui.form = form.copy(groupId = group.id, newGroupName = null) },
                )
            }
            // An empty string, not null, opens the group-name field. Picking any chip above sets
            // it back to null and closes the field.
            if (!adding) OutlineChip("New Group", { ui.form = form.copy(newGroupName = "") }, leadingIcon = Icons.Outlined.Add)
        }
        // Name field for a new group while one is being created.
        form.newGroupName?.let { name ->
            FormField(
                label = "Group Name",
                value = name,
                onValueChange = { ui.form = form.copy(newGroupName = it) },
                placeholder = "Group Name",
                capitalization = KeyboardCapitalization.Words,
            )
        }
    }
}

/**
 * Picks whether the task belongs to every occurrence of the repeating event or only to this
 * occurrence's date. It is shown only when the event repeats.
 */
@Composable
private fun AppliesTo(form: TaskForm, ui: TasksUi) {
    val colors = LocalCalendarColors.current
    // The occurrence date is formatted once and shared by both helper texts.
    val day = ui.occurrence.date.formatOccurrence()
    LabeledField("APPLIES TO") {
        // Index 0 is "Every Occurrence" and index 1 is "Just This Day", so justThisDay is true
        // only for index 1.
        SegmentedPill(
            options = listOf("Every Occurrence", "Just This Day"),
            selectedIndex = if (form.justThisDay) 1 else 0,
            onSelectionChange = { ui.form = form.copy(justThisDay = it == 1) },
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            text = if (form.justThisDay) {
                "Only $day shows it."
            } else {
                "Every ${ui.event.title} shows it. Ticking it only marks $day."
            },
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 18.sp,
        )
    }
}

/**
 * A card row for the task's alert with a bell cell: the ring time and kind when an
 * alert is attached, an "Add Alert" prompt otherwise. A "Remove Alert" link follows
 * when there is an alert.
 */
@Composable
private fun TaskAlertRow(
    alert: com.ralrazo.models.EventAlert?,
    ringsAt: kotlinx.datetime.LocalTime?,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // Card shell: surface, 12dp corners, 1dp border.
    val shape = RoundedCornerShape(12.dp)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // indication = null means a tap on the row shows no ripple.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(colors.surface)
                .border(1.dp, colors.border, shape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onOpen,
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The bell is decorative; the whole row is the button.
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(colors.accentBg),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description, so screen readers skip it.
                Icon(Icons.Outlined.NotificationsNone, null, Modifier.size(18.dp), tint = colors.accent)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                // Both values must be present to show the ring time. If an alert has no resolved
                // time, the row shows the "Add Alert" prompt, but "Remove Alert" below still
                // appears because it checks only the alert.
                if (alert != null && ringsAt != null) {
                    val hour = ringsAt.hour
                    val minutes = ringsAt.minute
                    // Only the minutes are padded, so 9:05 and 14:30 are shown, never 09:05.
                    val time = "$hour:${minutes.toString().padStart(2, '0')}"
                    Text(
                        time,
                        color = colors.text,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = font,
                    )
                    // Every type other than ALARM is labelled "Notification".
                    val kind = if (alert.type == EventAlertType.ALARM) "Alarm" else "Notification"
                    Text(
                        "${alertQualifier(alert)} · $kind",
                        color = colors.muted,
                        fontSize = 11.5.sp,
                        fontFamily = font,
                    )
                } else {
                    Text("Add Alert", color = colors.text, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, fontFamily = font)
                    Text(
                        "Rings like a reminder, with Done and Defer.",
                        color = colors.muted,
                        fontSize = 11.5.sp,
                        fontFamily = font,
                    )
                }
            }
            // Trailing chevron, 18dp, faint.
            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), tint = colors.faint)
        }
        // Shown only when an alert is attached: 12sp bold muted text below the row.
        if (alert != null) {
            Text(
                "Remove Alert",
                color = colors.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font,
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onRemove,
                ),
            )
        }
    }
}

/**
 * Read-only note for a task inherited from the base event: its name and where it comes
 * from, and whether it is hidden here (flipped from the "Hide Task"/"Show Task" button).
 */
@Composable
private fun InheritedNote(form: TaskForm, ui: TasksUi) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // "the base event" is used when there is no base variant event or its title is null.
    val from = ui.event.baseVariantEvent?.title ?: "the base event"
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            form.name,
            color = colors.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = font,
        )
        Text(
            if (form.hidden) {
                "From $from. Hidden on ${ui.event.title}."
            } else {
                "From $from. Change it there, or hide it on ${ui.event.title}."
            },
            color = colors.muted,
            fontSize = 13.sp,
            fontFamily = font,
            lineHeight = 19.sp,
        )
    }
}

/**
 * Full-width outlined button that deletes the task: 1dp border, muted text,
 * 12dp corners.
 */
@Composable
private fun DeleteTaskButton(onDelete: () -> Unit) {
    val colors = LocalCalendarColors.current
    com.ralrazo.ui.adaptive.OutlinedButton(
        onClick = onDelete,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.muted),
        border = BorderStroke(1.dp, colors.border),
        contentPadding = PaddingValues(vertical = 14.dp),
    ) {
        Text("Delete Task", fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}
