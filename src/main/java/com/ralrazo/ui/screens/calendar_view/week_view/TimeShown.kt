package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * Which time line a pill paints: none, the start time, or the full range.
 */
enum class TimeShown {
    /**
     * Start paints the start time alone; Range paints the full range.
     */
    None,
    Start,
    Range,
}
