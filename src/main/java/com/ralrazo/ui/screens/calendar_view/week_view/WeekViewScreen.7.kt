package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.ralrazo.CalendarState
import com.ralrazo.ui.screens.calendar_view.PointerZoomControl

// Zoom controls shown in the week view header: zoom out, reset to the fitted width, zoom in.
@Composable
private fun zoomControls(
    density: Density,
    scrollState: ScrollState,
    hourWidth: Dp,
    fitHourWidth: Dp,
    zoomPaneW: Dp,
    zoomAnchorHour: MutableState<Dp?>,
    state: CalendarState,
) {
    // The fitted hour width is the lower bound, so zoom out is disabled once the timeline is back
    // at that width.
    val canZoomOut = hourWidth > fitHourWidth
    // PointerZoom.MaxHourWidth caps zoom in.
    val canZoomIn = hourWidth < PointerZoom.MaxHourWidth

    // The keys cover the values the lambda captures, so a new width or pane size rebuilds it
    // instead of zooming from a stale hour width; -1 steps out.
    val onZoomOut: () -> Unit = remember(hourWidth, density, scrollState, zoomPaneW, state, fitHourWidth) {
        { zoomBy(hourWidth, density, zoomPaneW, fitHourWidth, scrollState, zoomAnchorHour, state, -1) }
    }
    // Resetting clears the user zoom so the timeline falls back to the fitted hour width.
    val onZoomReset: () -> Unit = remember(state) {
        { setZoomedHourWidth(state, null) }
    }
    val onZoomIn: () -> Unit = remember(hourWidth, density, scrollState, zoomPaneW, state, fitHourWidth) {
        { zoomBy(hourWidth, density, zoomPaneW, fitHourWidth, scrollState, zoomAnchorHour, state, 1) }
    }

    PointerZoomControl(
        canZoomOut = canZoomOut, canZoomIn = canZoomIn,
        onZoomOut = onZoomOut, onZoomReset = onZoomReset,
        onZoomIn = onZoomIn,
    )
}
