package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * Snapshot of the view state captured at the start of a two-finger pinch.
 */
internal data class PinchStart(val hourWidth: Float, val anchorHour: Float)
