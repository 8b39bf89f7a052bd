package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

import com.ralrazo.CalendarColors
import com.ralrazo.models.EventInstance

/**
 * An event measured so the renderer can draw its band geometry, title, and time-range
 * without re-measuring per frame.
 *
 * @property instance The spilled instance (also the tap payload).
 * @property rightAlign Right-aligned vs left-aligned.
 * @property colors Resolved colour set.
 * @property inter The font family for the painter paragraphs.
 * @property showTime Whether the time-range line is visible.
 */
internal class SpillLines(
    val instance: EventInstance,
    val rightAlign: Boolean,
    val colors: CalendarColors,
    val inter: FontFamily,
    val showTime: Boolean,
    val backing: Color,
    val timeRange: String,
    val titleLines: Int = 1,
)
