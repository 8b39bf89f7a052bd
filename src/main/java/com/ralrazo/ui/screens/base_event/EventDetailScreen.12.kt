package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventSeries
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.occurrenceFolder
import com.ralrazo.ui.screens.base_event.inner_events.InnerEventDaysCard
import com.ralrazo.ui.screens.base_event.inner_events.InnerEventsScheduleCard
import com.ralrazo.ui.screens.base_event.inner_events.scheduledInners
import com.ralrazo.ui.screens.base_event.notes.NotesDetailCard
import kotlinx.datetime.LocalDate

/**
 * Inner events section for one occurrence. It renders nothing when the series has no inner events,
 * whatever its kind.
 */
@Composable
private fun InnerEventsSection(
    event: EventSeries,
    occurrenceInnerEvents: Set<EventSeries>,
    occurrence: LocalDate,
    onAddInnerEvent: () -> Unit,
    onInnerEventClick: (Pair<EventSeries, LocalDate>) -> Unit,
    editState: EventDetailController,
) {
    if (event.innerEvents.isEmpty()) return
    if (event.kind.isDateSpan) {
        // Multi-day span: inner events shown per day, from this occurrence to the span's end.
        InnerEventDaysCard(
            allInnerEvents = occurrenceInnerEvents,
            occurrence = occurrence,
            spanEnd = event.spanEndDateFor(occurrence),
            onAddInnerEvent = onAddInnerEvent,
            modifier = Modifier.helpTopic("page.inner"),
            onInnerEventClick = onInnerEventClick,
        )
    } else {
        // Single-day: inner events laid out against the event's start time and duration.
        val state by editState
        InnerEventsScheduleCard(
            innerEvents = event.innerEvents.scheduledInners(occurrenceInnerEvents),
            defaultStartTime = state.startTime,
            defaultDuration = state.duration,
            onAddInnerEvent = onAddInnerEvent,
            modifier = Modifier.helpTopic("page.inner"),
            onInnerEventClick = remember(onInnerEventClick, occurrence) {
                { inner: EventSeries -> onInnerEventClick(inner to occurrence) }
            },
        )
    }
}

/**
 * Notes card — the event's note folder for this occurrence. Shown only when [hasNotes] is set
 * and a [notesStore] exists; bumping [notesRefresh] after a change makes the card re&#8209;read.
 * [tagNotes] and [onOpenTag] are passed through to the card.
 */
@Composable
private fun NotesSection(
    notesStore: EventNotesStore?,
    hasNotes: Boolean,
    event: EventSeries,
    isRecurring: Boolean,
    occurrence: LocalDate,
    tagNotes: List<com.ralrazo.contracts.notes.NotesMeta>,
    onOpenTag: (targetKey: String) -> Unit,
    notesRefresh: MutableState<Int>,
) {
    // Shadows the nullable parameter, so the rest of the body works with a non-null store.
    val notesStore = notesStore ?: return
    if (!hasNotes) return
    // The folder depends on the occurrence, so each date of a recurring event gets its own notes.
    val folder = occurrenceFolder(event, occurrence)
    NotesDetailCard(
        eventTitle = event.title,
        isRecurring = isRecurring,
        folder = folder,
        notesStore = notesStore,
        onChanged =
            remember { { notesRefresh.value++ } },
        eventId = event.id,
        modifier = Modifier.helpTopic("page.notes"),
        tagNotes = tagNotes,
        onOpenTagNote = onOpenTag,
    )
}
