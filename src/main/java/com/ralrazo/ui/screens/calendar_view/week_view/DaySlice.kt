package com.ralrazo.ui.screens.calendar_view.week_view

import com.ralrazo.models.EventInstance

/** The slice of an event that falls within one day. */
data class DaySlice(
    val event: EventInstance,
    val startHour: Float,
    val endHour: Float,
    val continuesBefore: Boolean = false,
    val continuesAfter: Boolean = false,
    val movedFromMinute: Int? = null,
    val movedToMinute: Int? = null,
    val stoppedAtLine: Boolean = false,
    val initialOnly: Boolean = false
)
