/*
 * Helpers for event drafts: they read or clear the parent id inside a stored draft's encoded
 * payload, compare form snapshots while ignoring title, end date and auto colour, and pick a draft
 * kind and one-line summary from the form state.
 */
package com.ralrazo.drafts

import com.ralrazo.models.CalendarItemKind
import com.ralrazo.ui.new_event.NewEventFormState
import com.ralrazo.ui.new_event.WhenMode
import com.ralrazo.ui.screens.base_event.formatOccurrenceShort

fun StoredDraft.draftParentId(): String? =
    (DraftCodec.decode(payload) as? EventJourney)?.draftParentId

/**
 * Returns the draft unchanged when the payload does not decode to an EventJourney; otherwise
 * re-encodes it with the parent id cleared.
 */
fun StoredDraft.withoutDraftParent(): StoredDraft {
    val j =
        (DraftCodec.decode(payload) as? EventJourney) ?: return this
    return copy(payload = DraftCodec.encode(j.copy(draftParentId = null)))
}

fun EventFormSnapshot.differsFrom(opened: EventFormSnapshot): Boolean =
    enteredPart() != opened.enteredPart()

// Normalises the fields that should not count as a change when comparing snapshots.
private fun EventFormSnapshot.enteredPart() =
    copy(
        title = "",
        eventColourHex = if (isEventColourAuto) "" else eventColourHex,
        hasEventColour = if (isEventColourAuto) false else hasEventColour,
        endDate = null,
    )

/**
 * Editing takes precedence over kind, so an edited reminder still maps to EditEvent; any other
 * kind falls back to NewEvent.
 */
fun eventDraftKind(form: NewEventFormState, editing: Boolean): DraftKind =
    when {
        editing -> DraftKind.EditEvent
        form.kind == CalendarItemKind.Reminder -> DraftKind.NewReminder
        form.kind == CalendarItemKind.Deadline -> DraftKind.NewDeadline
        form.kind == CalendarItemKind.TimePeriod -> DraftKind.NewTimePeriod
        else -> DraftKind.NewEvent
    }

fun eventDraftSummary(form: NewEventFormState, editing: Boolean): String {
    if (editing) return "Unsaved changes"
    val rec = form.recurrenceDescription.trim()
    // Otherwise falls back to the start date, plus a zero-padded time unless all-day or a time
    // period, e.g. 9:05 gives "…, 09:05".
    if (form.whenMode != WhenMode.NoRepeat && rec.isNotEmpty()) return "Repeats $rec"
    val day = form.startDate.formatOccurrenceShort()
    return if (form.allDay || form.kind == CalendarItemKind.TimePeriod) {
        day
    } else {
        "$day, ${form.startTime.hour.toString().padStart(2, '0')}:" +
            form.startTime.minute.toString().padStart(2, '0')
    }
}
