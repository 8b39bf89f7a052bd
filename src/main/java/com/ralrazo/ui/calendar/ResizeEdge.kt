package com.ralrazo.ui.calendar

/** Which edge of an event a resize drag is moving, or [Move] to shift the whole event. */
enum class ResizeEdge {
    /**
     * Start and End each resize a single edge; only Move shifts both.
     */
    Start,
    End,

    /** Whole-event move. */
    Move,
}
