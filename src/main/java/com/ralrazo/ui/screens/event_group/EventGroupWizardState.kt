package com.ralrazo.ui.screens.event_group

import com.ralrazo.data_classes.plusDuration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.new_event.EventDraft

/**
 * The draft as a floating [EventSeries], so it can be coloured alongside its
 * siblings. Alerts are ordered by time, then id.
 */
private fun EventDraft.asSiblingForColouring(): EventSeries = EventSeries(
    id = id,
    title = title,
    eventColour = eventColour,
    startAnchor = DateTimeAnchor.floating(startDate, startTime),
    endAnchor = DateTimeAnchor.floating(startDate, startTime.plusDuration(duration).time),
    tags = tags,
    startDate = startDate,
    dslRule = dslRule,
    duration = duration,
    alerts = TreeSet(compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id }),
)
