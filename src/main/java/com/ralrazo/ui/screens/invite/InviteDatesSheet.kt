package com.ralrazo.ui.screens.invite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.ralrazo.models.EventInstance
import com.ralrazo.models.units.Month
import com.ralrazo.sharing.eventlink.PublishedEvent
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlinx.datetime.LocalDate

// ── Dates chooser sheet — wraps the shared editable rsvpDatesCalendar ──

@Composable
fun InviteDatesSheet(
    event: PublishedEvent,
    answer: String?,
    answerDates: List<String>,
    eventColour: Color,
    today: LocalDate,
    eventsFor: (suspend (Month) -> Map<LocalDate, List<EventInstance>>)?,
    onDismiss: () -> Unit,
    onDone: (String, List<String>) -> Unit,
) {
    // Dismissing calls only onDismiss; every date change has already been sent through onDone, so
    // closing the sheet loses nothing.
    AppBottomSheet(title = "Which Dates?", onDismiss = onDismiss) {
        // Month data is fetched without the conflict check.
        val state = rememberCalendarState(
            initialMonth = Month.of(today.year, today.month),
            today = today,
            eventsFor = eventsFor,
            checkConflicts = false,
            windowSpanDays = 89,
            allowMidForward = true,
        )
        // The event's own instances seed the first render.
        val seedEvents = remember(event) { listOf(event.toPreviewEvent()) }
        // All three callbacks send the existing answer, never the choice passed back, with null
        // sent as "maybe". Changing dates therefore never changes the reply itself.
        com.ralrazo.ui.screens.event.rsvpDatesCalendar(
            choice = answer,
            selectedDates = answerDates,
            eventColour = eventColour,
            eventInstances = seedEvents,
            state = state,
            onChoiceChange = { _, dates -> onDone(answer ?: "maybe", dates) },
            onDateClickDate = { _, dates -> onDone(answer ?: "maybe", dates) },
            onSelectionChange = { onDone(answer ?: "maybe", it) },
        )
    }
}
