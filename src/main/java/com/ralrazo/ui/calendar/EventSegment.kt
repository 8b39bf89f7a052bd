package com.ralrazo.ui.calendar

import com.ralrazo.models.EventInstance
import com.ralrazo.ui.calendar.title.FittedTitle

/**
 * One horizontal piece of an event instance on one week row of the grid.
 *
 * [startCol]/[endCol] are column indices within the row.
 * [startsTrue]/[endsTrue] mean this segment starts/ends at the event's real
 * start/end rather than at a row or visible edge.
 *
 * [lane] is the vertical slot of the segment. [lineCount] is how many lines
 * the title is estimated to wrap to.
 */
data class EventSegment(
    val instance: EventInstance,
    val weekIndex: Int,
    val startCol: Int,
    val endCol: Int,
    val startsTrue: Boolean,
    val endsTrue: Boolean,
    val lane: Int,
    val lineCount: Int,
    /** The name fit to the segment; null when no fitting was done. */
    val title: FittedTitle? = null,
    /** How far this segment's start and end edges are inset. */
    val startEdgeDp: Int = 0,
    val endEdgeDp: Int = 0,
    /**
     * How many times the event occurs that day; when this is > 1 the segment
     * reserves an extra count line below its bar.
     */
    val timesThatDay: Int = 1,
)
