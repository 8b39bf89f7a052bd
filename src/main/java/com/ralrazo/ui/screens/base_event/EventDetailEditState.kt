package com.ralrazo.ui.screens.base_event

import com.ralrazo.data_classes.Duration
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries

import kotlinx.datetime.LocalTime

/**
 * The editable values the detail and its editor work on.
 *
 * The anchors are null when they weren't edited; the event's own are used then.
 */
data class EventDetailEditState(
    val title: String,
    val startTime: LocalTime,
    val duration: Duration,
    val dslRule: String,
    /** Null when the anchor wasn't edited. */
    val startAnchor: DateTimeAnchor? = null,
    val endAnchor: DateTimeAnchor? = null,
) {
    /** The start anchor a save carries: the edit if one was made, the event's own otherwise. */
    fun startAnchorOf(event: EventSeries): DateTimeAnchor = startAnchor ?: event.startAnchor

    /**
     * The end anchor is resolved the same way as the start: the edit if one was made, otherwise
     * the event's own end anchor.
     */
    fun endAnchorOf(event: EventSeries): DateTimeAnchor = endAnchor ?: event.endAnchor
}
