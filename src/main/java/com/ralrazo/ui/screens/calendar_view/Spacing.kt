package com.ralrazo.ui.screens.calendar_view

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Padding steps of the day view, smallest first.
 */
object Spacing {
    val xxxs: Dp = 2.dp
    val xxs: Dp = 4.dp
    val s: Dp = 8.dp
}
