package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

@Stable
class YearDayPopoverState {
    /** The open day. */
    var open: OpenDay? by mutableStateOf(null)
        /**
         * Only show and close change it.
         */
        private set

    /** The card's bounds. */
    internal var card: Rect? by mutableStateOf(null)

    /** The day currently under the pointer. */
    internal var hovered: OpenDay? by mutableStateOf(null)

    /** Row of the [hovered] day: a hide only fires from the row that owns it. */
    private var hoveredRow: Int = 0

    /** Whether the pointer is over the open card. */
    internal var onCard: Boolean by mutableStateOf(false)

    /** The pointer position tracked by the host surface; null once it leaves. */
    internal var pointerAt: Offset? by mutableStateOf(null)

    fun show(day: OpenDay) {
        open = day
    }

    /**
     * The card bounds and hover flag belong to the open day. Hovered is left unchanged.
     */
    fun close() {
        open = null
        card = null
        onCard = false
    }

    /**
     * A null day clears hovered only when it comes from the row that set it, so leaving one row
     * can't cancel a newer hover from another row.
     */
    internal fun hover(row: Int, day: OpenDay?) {
        if (day != null) {
            hovered = day
            hoveredRow = row
        } else if (row == hoveredRow) {
            hovered = null
        }
    }
}
