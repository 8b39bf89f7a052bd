package com.ralrazo.help

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Follows one pointer from its first touch until it lifts, consuming its
 * changes: a tap that stays within [slop] on the on-screen view opens the
 * outlined part under it, or closes it if it is already open; a drag does
 * nothing.
 */
internal suspend fun AwaitPointerEventScope.awaitOpenPart(
  slop: Float,
  state: AnnotationState,
  origin: Offset,
  currentOutlined: State<Map<String, Rect>>,
  inflate: Float,
) {
  // Consumed downs are accepted too, so a press that starts on a card is still followed until it
  // lifts.
  val down = awaitFirstDown(requireUnconsumed = false)
  var inside = true
  var wasConsumed = false
  do {
    val event = awaitPointerEvent()
    // If the pointer drops out of the events, tracking ends and nothing opens.
    val change = event.changes.firstOrNull { it.id == down.id } ?: return
    if ((change.position - down.position).getDistance() > slop) inside = false
    // Only the last event counts, so the release decides whether another handler claimed the tap.
    wasConsumed = change.isConsumed
    change.consume()
  } while (change.pressed)
  if (inside && !wasConsumed && state.view == AnnotationView.OnScreen) {
    // Shifting by origin puts the tap in the same space as the outlined bounds.
    val at = origin + down.position
    state.openPart =
      currentOutlined.value.asSequence()
        .filter { it.value.inflate(inflate).contains(at) }
        // Among everything under the tap, the smallest shape wins, so a part
        // nested within another is the one opened.
        .minByOrNull { (it.value.right - it.value.left) * (it.value.bottom - it.value.top) }
        ?.key
        // A tap on the open part closes it.
        ?.takeIf { it != state.openPart }
  }
}
