package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * The axis a week-mode drag is locked to.
 */
enum class WeekDragAxis {
    /** Vertical: along the day's hours. */
    Hours,

    /** Sideways: across weeks. */
    Weeks,
}
