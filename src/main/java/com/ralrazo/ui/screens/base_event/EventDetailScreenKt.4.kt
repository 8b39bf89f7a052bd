package com.ralrazo.ui.screens.base_event

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.notebook_pen
import obnotor.composeapp.generated.resources.repeat
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.link_2
import obnotor.composeapp.generated.resources.phone
import obnotor.composeapp.generated.resources.map_pin
import obnotor.composeapp.generated.resources.copy
import obnotor.composeapp.generated.resources.nested_squares
import com.ralrazo.links.LinksStep
import com.ralrazo.models.EventSeries
import com.ralrazo.phonenumbers.PhoneNumbersStep
import com.ralrazo.ui.screens.base_event.add_details.GhostTile
import com.ralrazo.ui.screens.base_event.tasks.TasksUi
import kotlinx.datetime.LocalDate

/**
 * Each tile only writes caller-owned state or calls a caller callback and keeps no state of its
 * own, so recomposing a tile cannot close an open sheet.
 */
@Composable
private fun descriptionTile(showDescriptionEditor: MutableState<Boolean>, modifier: Modifier) {
    GhostTile(
        icon = Res.drawable.notebook_pen, label = "Description", modifier = modifier,
        onClick = { showDescriptionEditor.value = true },
    )
}

@Composable
private fun repeatTile(repeatEditing: RepeatEditing, modifier: Modifier) {
    // Repeat visibility goes through RepeatEditing's setter, not a raw MutableState.
    GhostTile(
        icon = Res.drawable.repeat, label = "Repeat", modifier = modifier,
        onClick = { repeatEditing.setShowRepeatSheet(true) },
    )
}

@Composable
private fun alertsTile(
    event: EventSeries, controller: EventDetailController, occurrence: LocalDate,
    currentAlerts: EventDetailController,
    alarmState: MutableState<EventAlert?>, showAlarmScreen: MutableState<Boolean>, modifier: Modifier,
) {
    // The tap passes the occurrence date together with the whole series, so the alarm screen gets
    // a concrete day rather than just the series; alarmState and showAlarmScreen belong to the
    // caller.
    GhostTile(
        icon = Res.drawable.bell, label = "Alerts", modifier = modifier,
        onClick = {
            eventDetailViewOpenAlarm(
                event = event,
                controller = controller,
                date = occurrence,
                currentAlerts = currentAlerts,
                alarmState = alarmState,
                showAlarmScreen = showAlarmScreen,
            )
        },
    )
}

@Composable
private fun tasksTile(tasksUi: TasksUi, modifier: Modifier) {
    // Uses a Material vector icon instead of a generated drawable resource.
    GhostTile(
        icon = Icons.Outlined.Checklist, label = "Tasks", modifier = modifier,
        onClick = { tasksUi.openNew() },
    )
}

@Composable
private fun linksTile(linksStep: MutableState<LinksStep?>, modifier: Modifier) {
    // The flow opens at LinksStep.List; the step state is nullable and owned by the caller.
    GhostTile(
        icon = Res.drawable.link_2, label = "Links", modifier = modifier,
        onClick = { linksStep.value = LinksStep.List },
    )
}

@Composable
private fun phoneNumbersTile(phoneNumbersStep: MutableState<PhoneNumbersStep?>, modifier: Modifier) {
    // Like links, phone numbers open at the list step.
    GhostTile(
        icon = Res.drawable.phone, label = "Phone Numbers", modifier = modifier,
        onClick = { phoneNumbersStep.value = PhoneNumbersStep.List },
    )
}

@Composable
private fun locationTile(showLocationSheet: MutableState<Boolean>, modifier: Modifier) {
    GhostTile(
        icon = Res.drawable.map_pin, label = "Location", modifier = modifier,
        onClick = { showLocationSheet.value = true },
    )
}

@Composable
private fun variantsTile(onAddVariant: () -> Unit, modifier: Modifier) {
    // The callback is passed through unchanged, so the caller decides what adding a variant does.
    GhostTile(
        icon = Res.drawable.copy, label = "Variants", modifier = modifier,
        onClick = onAddVariant,
    )
}

@Composable
private fun innerEventsTile(onAddInnerEvent: () -> Unit, modifier: Modifier) {
    GhostTile(
        icon = Res.drawable.nested_squares, label = "Inner Events", modifier = modifier,
        onClick = onAddInnerEvent,
    )
}
