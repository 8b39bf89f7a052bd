package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralrazo.help.helpTopic
import com.ralrazo.links.LinksDetailCard
import com.ralrazo.links.LinksStep
import com.ralrazo.models.EventDefaultAlerts
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventSeries
import com.ralrazo.models.visible
import com.ralrazo.phonenumbers.PhoneNumber
import com.ralrazo.phonenumbers.PhoneNumbersDetailCard
import com.ralrazo.phonenumbers.PhoneNumbersStep
import com.ralrazo.ui.screens.base_event.alerts.AlertsDetailCard
import com.ralrazo.ui.screens.base_event.tasks.TasksDetailCard
import com.ralrazo.ui.screens.base_event.tasks.TasksUi
import kotlinx.datetime.LocalDate

@Composable
private fun LinksSection(
    currentLinks: MutableState<List<EventLink>>,
    linksStep: MutableState<LinksStep>,
) {
    // Emptiness is judged on the visible subset only, but the card below receives the full
    // unfiltered list, so hidden links still reach it.
    val linksList = eventDetailLinks(currentLinks).visible
    if (linksList.isNotEmpty()) {
        Box(modifier = Modifier.helpTopic("page.links"), contentAlignment = Alignment.TopStart) {
            // The click lambda is remembered without keys, so the same instance is reused across
            // recompositions; it always moves the links step to List.
            LinksDetailCard(
                links = eventDetailLinks(currentLinks),
                onClick = remember { { setLinksStep(linksStep, LinksStep.List) } },
            )
        }
    }
}

@Composable
private fun PhoneNumbersSection(
    currentPhoneNumbers: MutableState<List<PhoneNumber>>,
    phoneNumbersStep: MutableState<PhoneNumbersStep>,
) {
    // Unlike links, phone numbers are not filtered by visibility before the emptiness check.
    val numbers = eventDetailPhoneNumbers(currentPhoneNumbers)
    if (numbers.isNotEmpty()) {
        Box(modifier = Modifier.helpTopic("page.phone-numbers"), contentAlignment = Alignment.TopStart) {
            PhoneNumbersDetailCard(
                numbers = eventDetailPhoneNumbers(currentPhoneNumbers),
                onClick = remember { { setPhoneNumbersStep(phoneNumbersStep, PhoneNumbersStep.List) } },
            )
        }
    }
}

@Composable
private fun AlertsSection(
    event: EventSeries,
    controller: EventDetailController,
    occurrence: LocalDate,
    currentAlerts: EventDetailController,
    editState: EventDetailController,
    defaultAlerts: EventDefaultAlerts,
    disabledDefaults: EventDetailController,
    alarmState: MutableState<Boolean>,
    showAlarmScreen: MutableState<Boolean>,
    onEdit: (EventDetailEditState) -> Unit,
    onOpenDefaultAlerts: () -> Unit,
    onOpenTag: (String) -> Unit,
) {
    // The card also shows when the event has no alerts of its own but defaults exist, so the
    // defaults can still be toggled or edited here.
    if (currentAlertsOf(currentAlerts).size > 0 || !defaultAlerts.isEmpty()) {
        AlertsDetailCard(
            alerts = currentAlertsOf(currentAlerts).toList(),
            startTime = editStateOf(editState).startTime,
            duration = editStateOf(editState).duration,
            onAddClick = { openAlarm(event, controller, occurrence, currentAlerts, alarmState, showAlarmScreen) },
            onItemClick = { alert -> openAlarm(event, controller, occurrence, currentAlerts, alarmState, showAlarmScreen, alert) },
            onItemCheckedChange = { alert, on -> setAlertEnabled(onEdit, currentAlerts, controller, alert, on) },
            defaults = defaultAlerts,
            disabledDefaults = disabledDefaultsOf(disabledDefaults),
            onDefaultCheckedChange = { id, on -> setDefaultAlertEnabled(onEdit, disabledDefaults, controller, id, on) },
            onDefaultClick = { alert -> openDefaultAlert(event, currentAlerts, alarmState, showAlarmScreen, alert) },
            onEditDefaults = onOpenDefaultAlerts,
            onOpenTag = onOpenTag,
            eventTitle = editStateOf(editState).title,
        )
    }
}

@Composable
private fun TasksSection(
    showDetailCard: Boolean,
    tasksUi: TasksUi,
    editState: EventDetailController,
) {
    // Both conditions must hold: the flag alone does not show an empty tasks card.
    if (showDetailCard && tasksUi.tasks.isNotEmpty()) {
        TasksDetailCard(
            tasksUi = tasksUi,
            startTime = editStateOf(editState).startTime,
            duration = editStateOf(editState).duration,
            modifier = Modifier.helpTopic("page.tasks"),
        )
    }
}
