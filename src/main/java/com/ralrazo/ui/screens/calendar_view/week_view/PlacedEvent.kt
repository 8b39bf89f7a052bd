package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.unit.Dp

/**
 * An event placed in the grid: its block geometry, whether it is staggered, and its
 * optional slot bounds.
 */
internal class PlacedEvent(
    val info: EventLayout,
    val blockLeft: Dp,
    val blockWidth: Dp,
    val blockTop: Dp,
    val blockHeight: Dp,
    val staggered: Boolean,
    val slotTop: Dp?,
    val slotHeight: Dp?,
)
