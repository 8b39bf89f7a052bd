package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/** Apply one pinch frame: scroll to [step]'s scroll offset. */
internal suspend fun pinchScrollStep(
    scrollState: ScrollState,
    density: Density,
    step: PinchStep,
) {
    // The offset is in dp and roundToPx rounds to the nearest pixel. scrollTo clamps it to
    // 0..maxValue.
    scrollState.scrollTo(with(density) { step.scroll.dp.roundToPx() })
}
