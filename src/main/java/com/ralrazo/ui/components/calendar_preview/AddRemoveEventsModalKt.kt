package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ralrazo.CalendarColors
import kotlinx.datetime.LocalDate

// Content of the occurrences preview: builds the base event, its schedules and the modal state,
// replays the given day taps on that state, then shows the dialog with no-op callbacks.
@Composable
internal fun OccurrencesPreviewState(
    withVariant: Boolean,
    colors: CalendarColors,
    taps: List<LocalDate>,
) {
    // Keeps baseEvent's identity across recompositions, which the state's remember keys depend on.
    val baseEvent = remember(withVariant) { previewBaseEvent(withVariant) }
    val schedules = rememberSchedules(baseEvent, colors)
    val occurrenceDate = LocalDate(2026, 11, 18)
    // Taps replay only when this state is created; taps is not a key, so changing just the tap
    // list keeps the earlier state.
    val state = remember(baseEvent, schedules) {
        AddRemoveEventsModalState(
            schedules,
            occurrenceDate,
            ::previewResolveRuleForMonth,
        ).also { modalState ->
            taps.forEach(modalState::onDayTapped)
        }
    }
    AddRemoveEventsModalDialog(
        colors,
        schedules,
        LocalDate(2026, 11, 16),
        occurrenceDate,
        state,
        {},
        {},
    )
}
