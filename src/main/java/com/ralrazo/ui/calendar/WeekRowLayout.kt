package com.ralrazo.ui.calendar

/**
 * A week row after it has been fitted to the height it occupies: the segments
 * to draw and where they sit, and the per-day overflow line wherever a column
 * holds more than fits.
 */
class WeekRowLayout(
    val segments: List<EventSegment>,
    val topsDp: List<Int>,
    val overflow: IntArray,
    val overflowTopsDp: IntArray,
    val overflowHeightDp: Int,
    val heightDp: Int,
)
