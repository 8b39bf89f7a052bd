package com.ralrazo.ui.screens.calendar_view.week_view

import com.ralrazo.models.EventInstance

/** The day's events split for rendering: all-day events and laid-out timed events. */
data class DayLayout(
    val allDayEvents: List<EventInstance>,
    val timedEvents: List<EventLayout>,
    val laneCount: Int,
    val bandHeightDp: Float,
    val rowHeightDp: Float
)
