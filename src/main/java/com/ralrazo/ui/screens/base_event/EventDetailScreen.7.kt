/*
 * Builds the state for an event series detail screen. A controller is remembered once per
 * composition and is the source of the current event and of a notes revision flow. Many remembered
 * flags and counters drive the sheets, editors and sub-steps. The invite allowance is read up
 * front, and linked-invite changes are collected as state. Share note choices come from the
 * optional notes store for the event read on each composition.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralrazo.links.LinksStep
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventSeries
import com.ralrazo.models.PhoneNumber
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.notesEvent
import com.ralrazo.phonenumbers.PhoneNumbersStep
import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.currentInviteAllowance
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.InviteNotes
import com.ralrazo.sharing.isNotePrivate
import com.ralrazo.sharing.linkedInviteChangedFlow
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.display.ClockFormat
import com.ralrazo.ui.new_event.CalendarExporterFactory
import com.ralrazo.ui.new_event.ExternalCalendarsOptions
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.base_event.share.NoteChoice
import java.time.LocalDate

@Composable
fun EventDetailView(
    instance: EventSeries,
    notesStore: EventNotesStore? = null,
    selectedDate: LocalDate? = null,
    userClockFormat: ClockFormat? = null,
) {
    // Remembered without keys, so a different instance passed on a later recomposition does not
    // replace the controller. The event is then read through the controller, not the parameter.
    val controller = remember { EventDetailController(instance) }

    var linkNotice by remember { mutableStateOf("") }

    // Invite allowance shown beside the share actions.
    var inviteAllowance: InviteAllowance by remember { mutableStateOf(currentInviteAllowance()) }
    var showInviteUpgrade by remember { mutableStateOf(false) }
    var showAnyoneSheet by remember { mutableStateOf(false) }

    // Re-reads the allowance; a linked install keeps the one it has.
    fun refreshAllowance() {
        if (!LinkedInvites.isLinked()) {
            inviteAllowance = currentInviteAllowance()
        }
    }

    // Holds 0 until the flow emits. Reading it here makes the view recompose on each linked-invite
    // change.
    val linkedChanges by linkedInviteChangedFlow().collectAsState(0)

    var phoneRequests by remember { mutableStateOf<List<PhoneRequest>>(emptyList()) }

    // Built once. A missing selectedDate falls back to today's date. Later changes to selectedDate
    // or userClockFormat do not reach this state.
    var alarmState by remember {
        mutableStateOf(
            AddAlertUiState(
                selectedDate = selectedDate ?: LocalDate.now(),
                clockFormat = userClockFormat,
                isAllDay = instance.allDay
            )
        )
    }

    fun currentEvent(): EventSeries = controller.currentEvent()

    // Seeded once from the instance argument, not from the controller's current event.
    var descriptionText by remember { mutableStateOf(instance.description ?: "") }
    var notesCount by remember { mutableStateOf(0) }
    var showDescriptionEditor by remember { mutableStateOf(false) }
    var showColourSheet by remember { mutableStateOf(false) }
    var showTagPicker by remember { mutableStateOf(false) }
    var confirmingDelete by remember { mutableStateOf(false) }
    var showNotesSheet by remember { mutableStateOf(false) }
    var showLocationSheet by remember { mutableStateOf(false) }

    // Editable link / phone lists for the event, plus their sub-step navigation.
    var currentLinks by remember { mutableStateOf<List<EventLink>>(currentEvent().links) }
    var currentPhoneNumbers by remember { mutableStateOf<List<PhoneNumber>>(currentEvent().phoneNumbers) }
    var linksStep by remember { mutableStateOf<LinksStep>(LinksStep.LINKS) }
    var phoneNumbersStep by remember { mutableStateOf<PhoneNumbersStep>(PhoneNumbersStep.PHONE_NUMBERS) }
    var showPeopleSheet by remember { mutableStateOf(false) }
    var pendingColour by remember { mutableStateOf<Colour?>(null) }
    var notesRefresh by remember { mutableStateOf(0) }
    var variantsExpanded by remember { mutableStateOf(false) }
    var innerExpanded by remember { mutableStateOf(false) }
    var showExternalCalendarsSheet by remember { mutableStateOf(false) }

    // Bumped after an export so the rows that depend on it recompose.
    var exportRefresh by remember { mutableStateOf(0) }

    // derivedStateOf inside remember re-runs the lookup only when snapshot state it reads changes,
    // not on every recomposition.
    val externalCalendars: ExternalCalendarsOptions by remember {
        derivedStateOf { CalendarExporterFactory.availableExternalCalendars() }
    }
    // Collecting the controller's revision recomposes this view whenever the controller bumps it.
    val notesRevision by controller.notesRevision.collectAsState()

    // Re-read on every recomposition, so noteChoices always works from the controller's latest
    // event.
    val event = currentEvent()

    // Whole-event notes as share choices: name without ".md", its privacy flag
    // and the placeholders found in its markdown.
    fun noteChoices(): List<NoteChoice> {
        // With no notes store the list is empty, so no notes are offered for sharing.
        val notes = notesStore?.listWholeEventNotes(notesEvent(event)) ?: emptyList()
        // A note stored as "trip.md" is offered as "trip", together with its privacy flag for this
        // event and path.
        return notes.map { note ->
            NoteChoice(
                note.filename.removeSuffix(".md"),
                isNotePrivate(event.id, note.path),
                InviteNotes.placeholders(note.rawMarkdown),
            )
        }
    }
}
