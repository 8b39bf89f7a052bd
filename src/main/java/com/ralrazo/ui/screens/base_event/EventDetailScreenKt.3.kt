package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.calendar_sync
import obnotor.composeapp.generated.resources.link_2
import obnotor.composeapp.generated.resources.message_2
import obnotor.composeapp.generated.resources.nested_squares
import obnotor.composeapp.generated.resources.phone
import com.ralrazo.links.LinksStep
import com.ralrazo.models.EventSeries
import com.ralrazo.phonenumbers.PhoneNumbersStep
import com.ralrazo.ui.screens.base_event.add_details.EventColourTile
import com.ralrazo.ui.screens.base_event.add_details.GhostTile
import kotlinx.datetime.LocalDate

@Composable
private fun EventColourTileItem(
    eventColor: Color,
    showColourSheet: MutableState<Boolean>,
    m: Modifier,
) =
    EventColourTile(eventColor, m) {
        // This only raises the flag, and whatever reads showColourSheet decides what opens. A
        // repeat click while it is already true changes nothing.
        showColourSheet.value = true
    }

/**
 * Each click hands off to openAlarm with the series, the chosen occurrence date and both
 * controllers. The tile keeps no alert state of its own.
 */
@Composable
private fun AlertsTileItem(
    event: EventSeries,
    controller: EventDetailController,
    occurrence: LocalDate,
    currentAlerts: EventDetailController,
    alarmState: MutableState<EventSeries?>,
    showAlarmScreen: MutableState<Boolean>,
    m: Modifier,
) =
    GhostTile(
        Res.drawable.bell,
        "Alerts",
        m,
    ) {
        openAlarm(
            event,
            controller,
            occurrence,
            currentAlerts,
            alarmState,
            showAlarmScreen,
        )
    }

@Composable
private fun NotesTileItem(showNotesSheet: MutableState<Boolean>, m: Modifier) {
    GhostTile(Res.drawable.message_2, "Notes", m) {
        showNotesSheet.value = true
    }
}

@Composable
private fun LinksTileItem(linksStep: MutableState<LinksStep>, m: Modifier) {
    GhostTile(Res.drawable.link_2, "Links", m) {
        // Every click sends the links flow back to its List step, replacing whatever step it was
        // on.
        linksStep.value = LinksStep.List
    }
}

@Composable
private fun PhoneNumbersTileItem(phoneNumbersStep: MutableState<PhoneNumbersStep>, m: Modifier) {
    GhostTile(
        Res.drawable.phone,
        "Phone Numbers",
        m,
    ) {
        // The phone numbers flow also restarts at List on every click instead of resuming a later
        // step.
        phoneNumbersStep.value = PhoneNumbersStep.List
    }
}

@Composable
private fun InnerEventsTileItem(onAddInnerEvent: () -> Unit, m: Modifier) {
    GhostTile(
        Res.drawable.nested_squares,
        "Inner Events",
        m,
        onAddInnerEvent,
    )
}

@Composable
private fun ExternalCalendarTileItem(showExternalCalendarsSheet: MutableState<Boolean>, m: Modifier) {
    GhostTile(
        Res.drawable.calendar_sync,
        "External Calendar",
        m,
    ) {
        showExternalCalendarsSheet.value = true
    }
}

@Composable
private fun EventColourTileItemAlt(
    eventColor: Color,
    showColourSheet: MutableState<Boolean>,
    m: Modifier,
) =
    EventColourTile(eventColor, m) {
        showColourSheet.value = true
    }
