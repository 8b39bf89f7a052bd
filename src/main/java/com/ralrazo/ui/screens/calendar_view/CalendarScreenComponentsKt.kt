package com.ralrazo.ui.screens.calendar_view

import androidx.compose.ui.unit.dp

// Layout dimensions and the month room scale share for the calendar screen.
private val WeekdayHeaderHeight = 24.dp
/**
 * Fraction of the room, so 0.75 gives three quarters.
 */
private const val MonthRoomScaleShare = 0.75f
private val CalendarHelpEndGap = 25.dp
