package com.ralrazo.ui.screens.calendar_view

import androidx.compose.ui.unit.Dp

/** Whether something lies entirely under the tab, and the tab's width. */
internal data class TabOverlap(val entirelyUnderTab: Boolean, val tabWidth: Dp)
