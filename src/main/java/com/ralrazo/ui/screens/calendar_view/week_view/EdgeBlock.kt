/*
 * Rectangle with an Int key; right and bottom are computed from position plus size.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

data class EdgeBlock(
    val key: Int,
    val left: Float,
    val width: Float,
    val top: Float,
    val height: Float,
){

    val right: Float
        get() = left + width

    val bottom: Float
        get() = top + height
}
