package com.ralrazo.ui.components

import androidx.compose.ui.graphics.Color
import kotlinx.datetime.LocalTime

/**
 * A background glyph shown on a tile. Each variant is either a fixed shape or
 * carries the tile data it is drawn from.
 */
sealed interface TileWatermark {
    /**
     * Fixed shapes carry no tile data, so each is a single shared instance.
     */
    data object Ripples : TileWatermark
    data object Figures : TileWatermark
    /** [days] holds the day indices that are drawn as marked. */
    data class Week(val days: Set<Int>) : TileWatermark
    /** [ringed] is the index of the dot that is ringed. */
    data class MonthDots(val ringed: Int) : TileWatermark
    /** [first] is the time to show, or null when there is none. */
    data class Clock(val first: LocalTime?) : TileWatermark
    /**
     * Data class equality compares the colour lists in order, so two Cards built from equal lists
     * are equal.
     */
    data class Cards(val colours: List<Color>) : TileWatermark
    data object Nested : TileWatermark
    data object Ruled : TileWatermark
    data object Chain : TileWatermark
    data object Calendars : TileWatermark
    data object Keypad : TileWatermark
}
