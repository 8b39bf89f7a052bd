/*
 * Shows a short text notice driven by an InlineToastState. The composable reads the state's
 * message on each recomposition: a non-null message animates a bordered, rounded row in, and a
 * null message animates it out. A timer keyed on the state's showCount calls dismiss after the
 * duration. The last shown text is kept in remembered state so the row still has text while it
 * fades out.
 */
package com.ralrazo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import kotlinx.coroutines.delay
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Default auto-dismiss delay of [InlineToast]. */
const val INLINE_TOAST_DURATION_MILLIS: Long = 2500

/** Remembers an [InlineToastState] across recompositions. */
@Composable
fun rememberInlineToastState(): InlineToastState = remember { InlineToastState() }

/**
 * The custom in-app inline notification. Surface background + border + rounded rect +
 * body-font text, slide-up + fade in.
 *
 * Announced as a polite live region so TalkBack reads its text.
 */
@Composable
fun InlineToast(
  state: InlineToastState,
  modifier: Modifier = Modifier,
  durationMillis: Long = INLINE_TOAST_DURATION_MILLIS,
) {
  val colors = LocalCalendarColors.current
  val bodyFont = LocalBodyFontFamily.current
  val message = state.message

  // Start the auto-dismiss timer each time a message appears. A `null` message skips the timer.
  LaunchedEffect(state.showCount) {
    // The effect is keyed on showCount, so a change of that count cancels any pending delay and
    // starts a new one. This means a newer message gets its own full duration.
    if (state.message != null) {
      // With the default 2500 ms, dismiss runs 2.5 s after the effect starts, and the 200 ms enter
      // animation runs during that time.
      delay(durationMillis)
      state.dismiss()
    }
  }

  // Keep the last non-null text so the exit (fade-out) animation can still render it.
  var shownText by remember { mutableStateOf(message.orEmpty()) }
  if (message != null) shownText = message

  // Starting at false makes the first appearance animate in rather than pop in.
  val visible = remember { MutableTransitionState(false) }
  visible.targetState = message != null
  // During the fade-out, currentState stays true, so composition continues until the exit
  // animation ends. Only when the toast is both hidden and not about to show is nothing composed.
  if (!visible.currentState && !visible.targetState) return

  // The slide starts one third of the row's height below its resting spot, so a 45 px row begins
  // 15 px lower. The exit only fades.
  AnimatedVisibility(
    visibleState = visible,
    enter = fadeIn(tween(TOAST_MOTION_MILLIS, easing = StandardEasing)) +
      slideInVertically(tween(TOAST_MOTION_MILLIS, easing = StandardEasing)) { it / 3 },
    exit = fadeOut(tween(TOAST_MOTION_MILLIS, easing = StandardEasing)),
    modifier = modifier,
  ) {
    val shape = RoundedCornerShape(12.dp)
    // Background and border share one shape, so the 1 dp border follows the 12 dp corners.
    Row(
      modifier =
        Modifier.fillMaxWidth()
          .semantics { liveRegion = LiveRegionMode.Polite }
          .background(colors.surface, shape)
          .border(1.dp, colors.border, shape)
          .padding(horizontal = 14.dp, vertical = 11.dp),
    ) {
      Text(
        text = shownText,
        color = colors.text,
        fontFamily = bodyFont,
        fontSize = 14.sp,
      )
    }
  }
}

/**
 * The duration shared by the enter fade, the enter slide and the exit fade.
 */
private const val TOAST_MOTION_MILLIS = 200

/** Standard `cubic-bezier(.32,.72,0,1)` easing. */
private val StandardEasing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

@Preview
@Composable
private fun InlineToast_Preview() {
  // InlineToast reads LocalCalendarColors, so the preview supplies the light palette.
  CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    Box(contentAlignment = Alignment.BottomCenter, modifier = Modifier.padding(16.dp)) {
      // show is called before InlineToast reads the state, so the preview has a message to render.
      val state = remember { InlineToastState() }.apply { show("Day details don't exist yet. Coming soon.") }
      InlineToast(state = state)
    }
  }
}
