package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * Horizontal placement of an hour label, in pixels, together with its alpha.
 */
data class HourLabelPlacement(val leftPx: Int, val alpha: Float)
