package com.ralrazo.ui.shell

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.prefersReducedMotion
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

/**
 * Invokes a manual sync. Exposed as an app-level [CompositionLocal] so deep
 * screens don't have to thread the suspending callback through every lambda.
 *
 * Null means "no sync wired yet" — the caller should disable its
 * affordance.
 */
val LocalSyncNow: ProvidableCompositionLocal<(suspend () -> Unit)?> =
  staticCompositionLocalOf { null }

/**
 * The two-arrow sync glyph: two arcs of a ring, each ending in an arrowhead
 * tangent to the circle.
 *
 * Spins continuously while [turning] is true and the OS isn't asking for
 * reduced motion; otherwise it sits still.
 */
@Composable
fun SyncArrowsIcon(color: Color, turning: Boolean) {
  val reduced = prefersReducedMotion()
  val transition = rememberInfiniteTransition()
  // The animation makes one full turn every 900ms. Linear easing keeps the speed even where each
  // turn restarts.
  val sweep by transition.animateFloat(
    initialValue = 0f,
    targetValue = 360f,
    animationSpec =
      infiniteRepeatable(animation = tween(durationMillis = 900, easing = LinearEasing)),
  )
  Canvas(
    modifier =
      Modifier.size(width = 28.dp, height = 18.dp)
        .rotate(if (turning && !reduced) sweep else 0f),
  ) {
    val strokeWidth = 1.5.dp.toPx()
    // Insets the ring by half the stroke plus 1dp so it fits inside the 18dp height; at 18dp this
    // gives 9 − 0.75 − 1 = 7.25dp.
    val radius = (size.height / 2f) - strokeWidth / 2f - 1.dp.toPx()
    val center = Offset(size.width / 2f, size.height / 2f)
    val headLen = 3.dp.toPx()
    // Draw two arcs (one per loop) + one arrowhead per arc end.
    val loops = listOf(-60f, 120f)
    for (startDeg in loops) {
      // Each loop covers 140°, so the two loops leave 40° gaps (80–120° and 260–300°) where the
      // arrowheads land.
      val sweepDeg = 140f
      drawArc(
        color = color,
        startAngle = startDeg,
        sweepAngle = sweepDeg,
        useCenter = false,
        topLeft = Offset(center.x - radius, center.y - radius),
        size = Size(radius * 2, radius * 2),
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
      )
      // Tip position of this loop (start + sweep is the end of the arc).
      val tipDeg = startDeg + sweepDeg
      // Compose arc angles run clockwise from 3 o'clock with y pointing down, so cos/sin of the
      // same angle give the arc's end point. For the −60° loop the tip is at 80°.
      val tipRad = tipDeg * Math.PI / 180
      val tipX = cos(tipRad).toFloat()
      val tipY = sin(tipRad).toFloat()
      val tip = center + Offset(tipX * radius, tipY * radius)
      // Tangent direction (clockwise travel along the loop = +sweep).
      val tangent = Offset(-tipY, tipX)
      val outward = Offset(tipX, tipY)
      val head = Path()
      // Both wings sit headLen behind the tip along the direction of travel, one 0.7·headLen
      // outside the ring and one 0.7·headLen inside it.
      val leftWing = tip - tangent * headLen + outward * (headLen * 0.7f)
      val rightWing = tip - tangent * headLen - outward * (headLen * 0.7f)
      head.moveTo(leftWing.x, leftWing.y)
      head.lineTo(tip.x, tip.y)
      head.lineTo(rightWing.x, rightWing.y)
      drawPath(
        path = head,
        color = color,
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
      )
    }
  }
}

/**
 * The shell's sync arrows: a press runs [LocalSyncNow] through [runSyncNow], and the arrows turn
 * while it runs. Disabled while no sync is provided.
 */
@Composable
internal fun ShellSyncArrows() {
  val syncNow = LocalSyncNow.current
  val syncing = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  val colors = LocalCalendarColors.current
  Box(
    modifier =
      Modifier.fillMaxWidth()
        .clickable(enabled = syncNow != null && !syncing.value) {
          syncing.value = true
          scope.launch { runSyncNow(syncNow!!, syncing) }
        }
        .a11yLabel("Sync Now", Role.Button, state = if (syncing.value) "Syncing" else null)
        .padding(vertical = 10.dp),
    contentAlignment = Alignment.Center,
  ) {
    SyncArrowsIcon(if (syncNow != null) colors.muted else colors.faint, syncing.value)
  }
}
