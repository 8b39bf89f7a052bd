package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Land a pinch at [zoomAnchorHour]'s captured screen anchor: after the next
 * frame ([withFrameNanos]), scroll so that hour sits where it was under
 * [zoomAnchorX] (or mid-pane when none was captured), clamped at zero.
 * No-op once applied (the anchor is nulled).
 */
internal suspend fun zoomAnchorScroll(
    zoomAnchorHour: MutableState<Float?>,
    zoomPaneW: Float,
    scrollState: ScrollState,
    density: Density,
    zoomAnchorX: MutableState<Dp?>,
    hourWidth: Float,
) {
    val hour = zoomAnchorHour.value ?: return
    // Wait one frame so layout at the new zoom has run. scrollTo clamps to the current maxValue,
    // so scrolling earlier could stop short.
    withFrameNanos { }
    val screenX = zoomAnchorX.value ?: (zoomPaneW / 2).dp
    // E.g. hour 8.5, hourWidth 60, anchor 100dp gives 410dp, converted to px.
    val targetPx = with(density) {
        ((hourWidth * hour).dp - screenX).toPx().toInt().coerceAtLeast(0)
    }
    scrollState.scrollTo(targetPx)
    // Clearing makes any rerun return at the first line.
    zoomAnchorHour.value = null
    zoomAnchorX.value = null
}
