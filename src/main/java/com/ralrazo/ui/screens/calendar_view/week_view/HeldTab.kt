package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * One held tab as placed for drawing: its key, which side it docks to,
 * its position and size, its slide offset and how many more sit behind it.
 */
data class HeldTab(
    val key: Int,
    val side: HeldSide,
    val x: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val slide: Float,
    val more: Int,
    val flat: Boolean,
)
