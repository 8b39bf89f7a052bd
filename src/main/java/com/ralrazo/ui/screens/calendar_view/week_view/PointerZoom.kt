package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.unit.dp

/**
 * Hour-width bounds and zoom step for mouse/trackpad zoom, which changes the per-hour
 * scale directly.
 */
internal object PointerZoom {
    val MinHourWidth = 42.dp
    /**
     * This also caps the touch-pinch base width in touchHourWidth.
     */
    val MaxHourWidth = 150.dp
    val Step = 12.dp
}
