package com.ralrazo.ui.screens.calendar_view.year_view

/**
 * The pills that fit in a row, plus the count of those left out per column.
 */
class FittedPills(
    val shown: List<Int>,
    /** Hidden events per cell column. */
    val moreByColumn: IntArray,
)
