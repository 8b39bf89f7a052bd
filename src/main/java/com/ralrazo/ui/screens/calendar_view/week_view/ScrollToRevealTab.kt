package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

// Scrolls so the held tab is revealed. On reduced motion it snaps there instead.
internal suspend fun scrollToRevealTab(
  density: Density,
  reduceMotion: Boolean,
  scrollState: ScrollState,
  tab: HeldTab,
  block: EdgeBlock,
  paneWidth: Float,
) {
  // scrollToReveal works in dp, so maxValue goes to dp and the result back to px.
  val target = with(density) {
    scrollToReveal(tab, block, paneWidth, scrollState.maxValue.toDp().value).dp.roundToPx()
  }
  // The target is the same either way; only the animation is skipped.
  if (reduceMotion) {
    scrollState.scrollTo(target)
    return
  }
  scrollState.animateScrollTo(target, tween(durationMillis = 320, easing = HopEasing))
}
