/*
 * Holds two composable lambdas rendering CalendarScreen on a fresh CalendarState: one in its
 * default view mode, one set to week mode.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.runtime.Composable
import com.ralrazo.CalendarState
import com.ralrazo.CalendarViewMode

internal object ComposableSingletonsCalendarScreen {

	internal val calendarPreview = @Composable {
		CalendarScreen(CalendarState())
	}

	internal val weekCalendarPreview = @Composable {
		CalendarScreen(CalendarState().apply {
			calendarViewMode = CalendarViewMode.Week
		})
	}
}
