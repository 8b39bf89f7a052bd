package com.ralrazo.ui.screens.calendar_view

/** One day's slot ([index] of [count]) within a multi-day view. */
internal data class DaySlot(val index: Int, val count: Int)
