/*
 * Bundles a date with two bounding rectangles for its cell: cell and cellInWindow.
 */
package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.ui.geometry.Rect
import kotlinx.datetime.LocalDate

class OpenDay(
    val date: LocalDate,
    val cell: Rect,
    val cellInWindow: Rect,
)
