package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.unit.Dp

import com.ralrazo.models.EventInstance

/**
 * Layout of a session pill in the week band.
 *
 * @property session The session the pill shows.
 * @property hourWidth The hour width the pill was laid out for.
 * @property pillLeft Left edge of the pill.
 * @property pillWidth Width of the pill.
 * @property hasOverlap Whether the pill overlaps another one.
 */
data class SessionPillLayout(
    val session: EventInstance,
    val hourWidth: Dp,
    val pillLeft: Dp,
    val pillWidth: Dp,
    val hasOverlap: Boolean,
)
