package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** How much the y movement of a drag must exceed its x movement for the drag to count as a
 * weeks drag; anything less steep pans the hours. */
const val WeeksSteepness = 1.5f

/**
 * For a total of (10, 20), 20 > 15 gives Weeks. For (10, 14) the result is Hours.
 */
fun weekDragAxis(total: Offset): WeekDragAxis =
    if (abs(total.y) > abs(total.x) * WeeksSteepness) WeekDragAxis.Weeks else WeekDragAxis.Hours

/**
 * Splits drags on the time grid between two axes: once past the touch slop, a drag whose y
 * movement dominates its x movement by [WeeksSteepness] is left to the weeks pager, anything
 * else pans [hours] by its x movement and flings it with [fling] on release. With [pinch] set,
 * two pressed fingers hand the gesture over to [pinchUntilLifted].
 *
 * Events are read in the Initial pass, so the decision is made before child scrollables see
 * them; only the hours pan, its fling and pinches consume changes.
 */
fun Modifier.weekDragLock(
    hours: ScrollState,
    fling: FlingBehavior,
    scope: CoroutineScope,
    pinch: WeekPinch? = null,
): Modifier = pointerInput(hours, fling, pinch) {
    awaitEachGesture {
        // A down already consumed by a child still starts a gesture here.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Touching the grid while the hours are still scrolling stops that scroll.
        if (hours.isScrollInProgress) scope.launch { hours.stopScroll() }
        val velocity = VelocityTracker().also { it.addPosition(down.uptimeMillis, down.position) }
        var total = Offset.Zero
        var axis: WeekDragAxis? = null
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // A second pressed finger hands the rest of the gesture to the pinch.
            if (pinch != null && event.changes.count { it.pressed } >= 2) {
                pinchUntilLifted(event.changes, pinch)
                break
            }
            // The gesture ends if the first finger's change no longer appears in the event.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                // Released while panning the hours: fling them with the tracked velocity.
                if (axis == WeekDragAxis.Hours) {
                    // The scroll value moves opposite to the finger. A finger moving right at 800
                    // px/s flings at -800.
                    val v = -velocity.calculateVelocity().x
                    scope.launch {
                        hours.scroll { with(fling) { performFling(v) } }
                    }
                    change.consume()
                }
                break
            }
            val drag = change.positionChange()
            if (axis == null) {
                total += drag
                // Nothing is consumed until the axis is decided, so children still see movement
                // within the slop.
                if (total.getDistance() <= viewConfiguration.touchSlop) continue
                axis = weekDragAxis(total)
            }
            if (axis == WeekDragAxis.Weeks) {
                // Leave the rest of the gesture to the weeks pager.
                break
            }
            velocity.addPosition(change.uptimeMillis, change.position)
            // This is negated for the same reason as the fling. A drag of +12 px in x scrolls the
            // hours back by 12.
            hours.dispatchRawDelta(-drag.x)
            change.consume()   // keep the child scroll from consuming the same movement
        }
    }
}

/** (span, focus) along x of the first two pressed fingers, or null if fewer than two are pressed. */
private fun spanAndFocus(changes: List<PointerInputChange>): Pair<Float, Float>? {
    val fingers = changes.filter { it.pressed }.take(2)
    if (fingers.size < 2) return null
    val a = fingers[0].position.x
    val b = fingers[1].position.x
    // The span is at least 1 so that dividing by startSpan can never divide by zero when both
    // fingers share an x position.
    return abs(a - b).coerceAtLeast(1f) to (a + b) / 2f
}

/**
 * Drives [pinch] from the two pressed fingers in [first] until fewer than two remain, then
 * consumes every event until all fingers are lifted, so nothing else sees this gesture.
 */
private suspend fun AwaitPointerEventScope.pinchUntilLifted(
    first: List<PointerInputChange>,
    pinch: WeekPinch,
) {
    val (startSpan, startFocus) = spanAndFocus(first) ?: return
    pinch.onStart(startFocus)
    first.forEach { it.consume() }
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val changes = event.changes
        val current = spanAndFocus(changes)
        if (current == null) {
            pinch.onEnd()
            if (changes.none { it.pressed }) return
            break
        }
        val (span, focus) = current
        // The scale is relative to the span when the pinch started, not the previous event. A
        // start span of 200 and a current span of 300 gives 1.5.
        pinch.onPinch(span / startSpan, focus)
        changes.forEach { it.consume() }
    }
    // With one finger still down, this keeps consuming events so the remaining finger cannot start
    // an hours pan or a weeks drag.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
        if (event.changes.none { it.pressed }) break
    }
}
