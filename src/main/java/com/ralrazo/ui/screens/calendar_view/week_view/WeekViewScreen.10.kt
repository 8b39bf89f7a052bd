package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.Composable
import com.ralrazo.CalendarState
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

// Preview content wrappers and a helper that adds nested session events for the
// nested-sessions preview. All wrappers render:
//   fun WeekViewScreen(state: CalendarState)

//region Previews

@Composable
private fun weekViewFitSmallPreviewContent(state: CalendarState) {
    // Every wrapper renders the same screen, so each preview differs only by the state it is
    // given.
    WeekViewScreen(state)
}

@Composable
private fun weekViewTimedOnlyPreviewContent(state: CalendarState) {
    WeekViewScreen(state)
}

@Composable
private fun weekViewAllDayOnlyPreviewContent(state: CalendarState) {
    WeekViewScreen(state)
}

@Composable
private fun weekViewMixedPreviewContent(state: CalendarState) {
    WeekViewScreen(state)
}

@Composable
private fun weekViewNestedSessionsPreviewContent(state: CalendarState) {
    WeekViewScreen(state)
}

@Composable
private fun weekViewWithInnerEventsPreviewContent(state: CalendarState) {
    WeekViewScreen(state)
}

//endregion

//region Previews Helpers

private fun CalendarState.addSession(
    today: LocalDate,
    outerId: String,
    id: String,
    title: String,
    hour: Int,
    minute: Int,
    duration: String,
    tag: EventTag
) {
    // Adds the session under the event with outerId, starting today at hour:minute. LocalTime
    // throws if hour is outside 0..23 or minute outside 0..59. The colour pair is taken from the
    // tag's light and dark mode colours.
    addEventAsInnerEvent(
        CreateEventRequest(
            id = id,
            title = title,
            startTime = LocalTime(hour, minute),
            tags = listOf(tag),
            startDate = today,
            duration = duration,
            colour = ColourLightDark(tag.lightModeColour, tag.darkModeColour)
        ),
        outerId
    )
}

//endregion
