package com.ralrazo.ui.screens.calendar_view

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.screens.calendar_view.week_view.PeekInfo
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Mouse peek — the hover preview and its card.
 *
 * HOVER vs SHOWN
 * ──────────────
 * - [hovered] — the event the pointer rests on.
 * - [shown] — a card actually open.
 */
@Stable
class PointerPeekState {
    var shown by mutableStateOf<PeekInfo?>(null)
        private set

    var paused by mutableStateOf(false)
    internal var hovered by mutableStateOf<PeekInfo?>(null)

    /** The pointer is on the shown card. */
    internal var onCard by mutableStateOf(false)

    /** Where the pointer rests, in host coordinates. */
    internal var pointerAt by mutableStateOf<Offset?>(null)

    /** The shown card's box, in host coordinates. */
    internal var card by mutableStateOf<Rect?>(null)
    /**
     * Not snapshot state, so setting it triggers no recomposition.
     */
    internal var host: LayoutCoordinates? = null

    /**
     * An event the pointer came to rest on within a short time after a card closed,
     * or the event named when the card was closed.
     */
    internal var restingAfterClose: EventInstance? = null

    /** When a card was last closed. */
    private var closedAt: TimeMark? = null

    /** The pointer stepped onto an event; arriving soon after a close marks it as resting. */
    internal fun enter(info: PeekInfo) {
        // Only a pointer arriving under 200 ms after a close marks its event as resting; with no
        // close yet, nothing is marked.
        if (closedAt?.let { it.elapsedNow() < 200.milliseconds } == true) restingAfterClose = info.event
        hovered = info
    }

    /** The pointer left [event]. */
    internal fun leave(event: EventInstance) {
        if (event == restingAfterClose) restingAfterClose = null
        // Matching by event keeps a newer hover when a late leave arrives from the previous event.
        if (event == hovered?.event) hovered = null
    }

    internal fun open(info: PeekInfo) {
        shown = info
    }

    /**
     * Unlike close, this records no close time, so no resting event follows.
     */
    fun dismiss() {
        shown = null
        hovered = null
        onCard = false
    }

    /** Closes the card and records when; [opened], if given, becomes the resting event. */
    fun close(opened: EventInstance? = null) {
        shown = null
        onCard = false
        closedAt = TimeSource.Monotonic.markNow()
        // A null argument keeps any resting event already set.
        if (opened != null) restingAfterClose = opened
    }

    /** The bounding box of [coordinates] in host coordinates, unclipped. */
    internal fun boxOf(coordinates: LayoutCoordinates?): Rect? {
        val host = host ?: return null
        return if (coordinates != null && coordinates.isAttached && host.isAttached) {
            // Unclipped, so a block partly scrolled out of view still yields its full box.
            host.localBoundingBoxOf(coordinates, false)
        } else {
            null
        }
    }
}
