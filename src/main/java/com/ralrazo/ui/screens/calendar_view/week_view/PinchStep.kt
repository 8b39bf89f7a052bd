package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * One pinch update: the new hour width and the horizontal scroll that keeps the anchored
 * hour under the focus point.
 */
internal data class PinchStep(val hourWidth: Float, val scroll: Float)
