package com.ralrazo.help

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import kotlin.math.abs

/**
 * Picks the card to focus: among cards overlapping [viewport], prefers the fully visible ones (falling back to any
 * overlapping card), then the highest score, then the one whose vertical center is nearest the viewport's.
 */
fun pickFocus(cards: List<CardCandidate>, viewport: Rect): CardCandidate? {
    val inView = cards.filter { it.bounds.overlaps(viewport) }
    val whole = inView.filter {
        // Rect.contains excludes the right and bottom edges, so the corner is tested one pixel
        // inward; a card ending exactly on the viewport edge still counts as whole.
        viewport.contains(it.bounds.topLeft) && viewport.contains(it.bounds.bottomRight - Offset(1f, 1f))
    }
    val pool = whole.ifEmpty { inView }
    val middle = viewport.center.y
    // Null when nothing overlaps; distance is negated so the nearest center wins a score tie.
    return pool.maxWithOrNull(
        compareBy<CardCandidate> { it.score }.thenBy { -abs(it.bounds.center.y - middle) }
    )
}

/**
 * Places a label of size [label] centered horizontally on [part], kept within [margin] of the screen edges, and
 * below [card] (or [part] when there is no card) if it fits above [bottomLimit], otherwise above it.
 */
fun placeLabel(
    part: Rect,
    card: Rect?,
    label: Size,
    screenWidth: Float,
    bottomLimit: Float,
    gap: Float,
    margin: Float,
): LabelPlacement {
    val box = card ?: part
    val left = (part.center.x - label.width / 2)
        .coerceIn(margin, (screenWidth - margin - label.width).coerceAtLeast(margin))
    val below = box.bottom + gap + label.height <= bottomLimit
    val top = if (below) box.bottom + gap else box.top - gap - label.height
    return LabelPlacement(Offset(left, top), below)
}

fun AnnotationParts.putText(owner: Any?, id: String, rect: Rect) =
    put(PartKey(owner, id), rect, null)

/**
 * Register this composable as a discrete, named annotation part under [id] when help mode is on. No-op otherwise.
 *
 * Registration is scoped to the composable's lifetime: its window bounds are recorded on lay-out and removed on dispose.
 * [owner] scopes the [id] so parts under distinct owners never collide. [shows] is recorded alongside the bounds.
 */
fun Modifier.annotationPart(id: String, owner: Any? = null, shows: Set<String>? = null): Modifier = composed {
    val parts = LocalHelpMode.current?.annotation?.parts ?: return@composed this
    val key = remember(owner, id) { PartKey(owner, id) }
    // Keyed on parts and key, so a changed id or owner removes the old entry.
    DisposableEffect(parts, key) { onDispose { parts.remove(key) } }
    onGloballyPositioned { coords ->
        parts.put(key, coords.boundsInWindow(), shows)
    }
}
