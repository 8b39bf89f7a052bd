package com.ralrazo.ui.screens.calendar_view

import com.ralrazo.ui.calendar.EventSegment
import com.ralrazo.ui.calendar.LaneAssignment

/**
 * The result of fitting the month grid into the available space: the text [scale],
 * the [lanes] to draw, the per-week row heights [weekHeightsDp], and [foldTitle],
 * which maps a segment to the one to display.
 */
internal class MonthFit(
	val scale: Float,
	val lanes: List<LaneAssignment>,
	val weekHeightsDp: List<Int>,
	val foldTitle: (EventSegment) -> EventSegment,
)
