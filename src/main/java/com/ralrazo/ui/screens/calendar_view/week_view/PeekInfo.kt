package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.unit.Dp
import com.ralrazo.models.EventInstance
import kotlinx.datetime.LocalDate

/**
 * Screen-coordinate snapshot of an event block, used to position its peek
 * popup.
 *
 * @property date the day the block belongs to.
 * @property screenCenterX horizontal centre in screen coordinates; also the
 *   default for [screenBlockLeft] and [screenBlockRight].
 * @property screenBlockTop top edge in screen coordinates; also the default
 *   for [screenBlockBottom].
 */
data class PeekInfo(
    val event: EventInstance,
    val date: LocalDate,
    val screenCenterX: Dp,
    val screenBlockTop: Dp,
    val screenBlockBottom: Dp = screenBlockTop,
    val screenBlockLeft: Dp = screenCenterX,
    val screenBlockRight: Dp = screenCenterX,
)
