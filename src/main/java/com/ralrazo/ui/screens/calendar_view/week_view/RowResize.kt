package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.unit.Dp

import com.ralrazo.ui.calendar.ResizeZone

/**
 * Bundles the drag-to-resize callbacks of a row (start, move and end) so they travel
 * together.
 */
internal class RowResize(
    val onStart: (ResizeZone, Float) -> Unit,
    val onMove: (ResizeZone, Float, Dp) -> Unit,
    val onEnd: () -> Unit,
)
