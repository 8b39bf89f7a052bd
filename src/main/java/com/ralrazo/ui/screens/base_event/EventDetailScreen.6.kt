package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.models.PhoneNumber
import com.ralrazo.sharing.eventlink.EventLink
import com.ralrazo.ui.new_event.TimeSync
import com.ralrazo.ui.screens.AddAlarmScreen
import com.ralrazo.ui.screens.applyOneOffEdit
import com.ralrazo.ui.screens.applyToAlerts
import com.ralrazo.ui.screens.linksAfterSave
import com.ralrazo.ui.screens.numbersAfterSave
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus

/**
 * Shows whichever of the start, end or duration pickers is flagged. Each one writes editState,
 * closes itself, then reports the rebuilt event through onEdit.
 */
@Composable
internal fun EventDetailController.DateTimeDialog(
    event: EventSeries,
    occurrence: LocalDate,
    onEdit: (EventSeries) -> Unit,
    showStartTimePickerState: MutableState<Boolean>,
    showEndTimePickerState: MutableState<Boolean>,
    showDurationPickerState: MutableState<Boolean>,
) {
    // These delegates write through to the caller's MutableState, so setting them false here hides
    // the picker for the caller too.
    var showStartTimePicker by showStartTimePickerState
    var showEndTimePicker by showEndTimePickerState
    var showDurationPicker by showDurationPickerState

    // Time picker for start time
    if (showStartTimePicker) {
        // Anchor reported by the picker; a floating anchor on the occurrence is used when none was reported.
        var resolvedStart: DateTimeAnchor? = null
        // onAnchorResolved stores the picker's anchor in resolvedStart, and onTimePicked reads it.
        // If no anchor was reported, a floating anchor is used on the occurrence date in the
        // system zone.
        TimeWithDaysPickerDialog(
            initialTime = editState.startTime,
            onTimePicked = { selected ->
                val startAnchor = resolvedStart
                    ?: DateTimeAnchor.floating(
                        occurrence, selected.time, TimeZone.currentSystemDefault().id,
                    )

                    val result = TimeSync.onStartTimeChanged(
                        selected.time,
                        editState.duration,
                        occurrence,
                        startAnchor,
                    )
                    editState = editState.copy(
                        startTime = result.startTime,
                        startAnchor = startAnchor,
                        endAnchor = result.endAnchor,
                    )
                showStartTimePicker = false
                onEdit(currentEvent(this@DateTimeDialog))
            },
            onAnchorResolved = { resolvedStart = it },
            onDismiss = { showStartTimePicker = false },
        )
    }

    // Time picker for end time.
    if (showEndTimePicker) {
        // Anchor reported by the picker; a floating anchor is derived from the result when none was reported.
        var resolvedEnd: DateTimeAnchor? = null
        // The end anchor falls back to a floating anchor on the occurrence plus
        // result.endDayOffset days. For example, an offset of 1 puts an end that crosses midnight
        // on the next day.
        TimeWithDaysPickerDialog(
            initialTime = editState.endTimeOrCompute(event),
            onTimePicked = { newEnd ->

                    val result = TimeSync.onEndTimeChanged(
                        newEnd,
                        editState.startTime,
                        occurrence,
                        editState.startAnchorOf(event),
                        resolvedEnd,
                    )
                    val endAnchor = resolvedEnd
                        ?: DateTimeAnchor.floating(
                            occurrence.plus(result.endDayOffset, DateTimeUnit.DAY),
                            newEnd.time,
                            TimeZone.currentSystemDefault().id,
                        )
                    editState = editState.copy(
                        duration = result.duration,
                        endAnchor = endAnchor,
                    )
                showEndTimePicker = false
                onEdit(currentEvent(this@DateTimeDialog))
            },
            onAnchorResolved = { resolvedEnd = it },
            onDismiss = { showEndTimePicker = false },
        )
    }

    // Duration picker
    if (showDurationPicker) {
        // Changing the duration keeps the start. Only the duration and the end anchor derived from
        // the start anchor are replaced.
        TimePickerDialog(
            initialTime = editState.duration,
            title = "Duration",
            onTimePicked = { duration ->
                val result = TimeSync.onDurationChanged(
                    duration,
                    editState.startTime,
                    occurrence,
                    editState.startAnchorOf(event),
                )
                editState = editState.copy(
                    duration = result.duration,
                    endAnchor = result.endAnchor,
                )
                showDurationPicker = false
                onEdit(currentEvent(this@DateTimeDialog))
            },
            onDismiss = { showDurationPicker = false },
        )
    }
}

/**
 * Shows the alarm screen and applies a save to alerts, links and phone numbers, then closes.
 */
@Composable
private fun EventDetailController.AlarmModal(
    onEdit: (EventSeries) -> Unit,
    onLinksChange: (List<EventLink>) -> Unit,
    onPhoneNumbersChange: (List<PhoneNumber>) -> Unit,
    currentLinksState: MutableState<List<EventLink>>,
    currentPhoneNumbersState: MutableState<List<PhoneNumber>>,
    showAlarmScreenState: MutableState<Boolean>,
) {
    var currentLinks by currentLinksState
    var currentPhoneNumbers by currentPhoneNumbersState
    var showAlarmScreen by showAlarmScreenState

    if (showAlarmScreen) {
        AddAlarmScreen(
            existingAlarms = currentAlerts,
            existingLinks = currentLinks,
            existingPhoneNumbers = currentPhoneNumbers,
            onDismiss = { showAlarmScreen = false },
            onSave = { saved ->
                // A saved default alert is applied as a one-off edit.
                if (saved.editingDefault != null) {
                    // Editing a default alert replaces both currentAlerts and disabledDefaults
                    // before onEdit reads them through currentEvent.
                    val applied = applyOneOffEdit(
                        saved,
                        currentAlerts,
                        disabledDefaults,
                    )
                    currentAlerts = applied.alerts
                    disabledDefaults = applied.disabledDefaults
                    onEdit(currentEvent(this@AlarmModal))
                } else {
                    // Here onEdit gets a copy carrying newAlarms explicitly, so the saved alerts
                    // reach the caller whatever currentEvent builds.
                    val newAlarms = applyToAlerts(saved, saved.existingAlarms)
                    currentAlerts = newAlarms
                    onEdit(currentEvent(this@AlarmModal).copy(alerts = newAlarms))
                }
                val newLinks = linksAfterSave(saved, currentLinks)
                if (newLinks != currentLinks) {
                    currentLinks = newLinks
                    onLinksChange(newLinks)
                }
                val newNumbers = numbersAfterSave(saved, currentPhoneNumbers)
                if (newNumbers != currentPhoneNumbers) {
                    currentPhoneNumbers = newNumbers
                    onPhoneNumbersChange(newNumbers)
                }
                showAlarmScreen = false
            },
        )
    }
}
