package com.ralrazo.help

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.brand.BrandColors

private val AnnotationScrim = BrandColors.Light.ink.copy(alpha = 0.45f)
private val LabelWidth = 240.dp

private val LabelGap = 14.dp

private val ScreenMargin = 10.dp

private val OutlineStroke = 2.dp

// Parts that belong to the screen rather than a card.
private val ScreenParts = setOf("upcoming-past", "filters")

/**
 * Paints the Annotate view over everything: the scrim and the outlines,
 * the open label or the ghost labels of what could appear, and the
 * bottom bar.
 */
@Composable
fun BoxScope.AnnotationOverlay(
    help: HelpModeState,
    annotations: ScreenAnnotations,
    origin: Offset,
) {
    val state = help.annotation
    val colors = LocalCalendarColors.current
    val density = LocalDensity.current

    // Reading the version recomposes the overlay whenever the parts change.
    state.parts.version

    // Top of the bar, captured from its actual layout; the open label is
    // placed above it.
    val barTop = remember { mutableFloatStateOf(Float.MAX_VALUE) }

    val outlined = outlinedParts(state, annotations)

    // The pointer-input scope captures one lambda for its whole life, so
    // this resolves the latest map at tap time.
    val currentOutlined by rememberUpdatedState(outlined)

    // Ghost entries are built only in the Could Appear view, so the panel below is hidden
    // otherwise.
    val couldAppear = if (state.view == AnnotationView.CouldAppear) {
        annotations.couldAppear(state.parts.shows(state.focus))
    } else emptyList()

    val slop = LocalViewConfiguration.current.touchSlop
    // Each outline grows by 4dp on every side for hit testing only, so at density 2 a 100px-wide
    // part accepts taps across 116px.
    val inflate = with(density) { 4.dp.toPx() }

    Box(
        modifier = Modifier
            .matchParentSize()
            .pointerInput(state, annotations) {
                // A tap on an outlined part toggles its label; a pointer
                // that moves past the touch slop is not a tap.
                awaitEachGesture {
                    // The overlay still receives the down even when a child has already consumed
                    // it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // A cancelled gesture returns null and leaves the open label unchanged.
                    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                    // A drift of exactly the slop still counts as a tap; only a greater distance
                    // drops the gesture.
                    if ((up.position - down.position).getDistance() > slop) return@awaitEachGesture
                    // Outlines are in screen space, the tap in the overlay's.
                    val tap = up.position + origin
                    // Where inflated outlines overlap, the first matching entry in the map wins.
                    val hit = currentOutlined.entries
                        .firstOrNull { (_, part) -> part.inflate(inflate).contains(tap) }
                        ?.key
                    // Tapping the open part closes it, and tapping outside every outline closes
                    // whatever is open, since the hit is then null.
                    state.openPart = if (hit == state.openPart) null else hit
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The scrim and the outlines.
        Canvas(Modifier.matchParentSize()) {
            // The scrim is painted first so the outlines sit on top of it.
            drawRect(AnnotationScrim)
            val stroke = Stroke(OutlineStroke.toPx())
            outlined.values.forEach { part ->
                val local = part.translate(-origin)
                drawRect(Color.White, topLeft = local.topLeft, size = local.size, style = stroke)
            }
        }

        // One label at a time on screen: the open one.
        if (state.view == AnnotationView.OnScreen) {
            state.openPart?.let { part ->
                val label = annotations.labels[part]
                val target = outlined[part]
                if (label != null && target != null) {
                    // The gutter label is never placed against the focused card.
                    val card = if (part != "gutter" && state.focus != null) {
                        state.parts[PartKey(state.focus, "card")]
                    } else null
                    // Outlines are in screen space; the overlay's own space
                    // starts at the slot's origin.
                    val targetLocal = target.translate(-origin)
                    val cardLocal = card
                        ?.takeIf { outlinedOwner(state, part) == state.focus }
                        ?.translate(-origin)
                    // Bar top in the overlay's space, for example 1800 in root minus an origin of
                    // 200 gives 1600. Before the bar is first laid out it stays near
                    // Float.MAX_VALUE.
                    val offsetY = barTop.floatValue - origin.y
                    PlacedLabel(targetLocal, cardLocal, offsetY, colors) {
                        BasicText(label.text)
                    }
                }
            }
        } else {
            // Could Appear: ghost labels anchored where the content would
            // stand.
            couldAppear
                .withIndex()
                .groupBy { it.value.beside to it.value.before }
                .forEach { (side, indexed) ->
                    val anchor = side.first
                        .firstNotNullOfOrNull { state.parts[PartKey(state.focus, it)] }
                    // A group whose candidate parts are all unmeasured draws no ghost. The first
                    // measured part in its list is the anchor.
                    if (anchor != null) {
                        // The letter is the entry's own in the whole panel,
                        // never a count within this anchor group.
                        val ids = indexed.map { letterFor(it.index) }
                        Ghost(ids, anchor.translate(-origin), side.second, colors)
                    }
                }
        }

        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The panel stacks directly above the bar at the bottom.
            if (couldAppear.isNotEmpty()) CouldAppearPanel(couldAppear, colors)
            AnnotationBar(
                view = state.view,
                onView = remember(state) { { v: AnnotationView -> state.view = v } },
                onDone = remember(help) { { help.leave() } },
                colors = colors,
                modifier = Modifier.onGloballyPositioned { coordinates ->
                    barTop.floatValue = coordinates.positionInRoot().y
                },
            )
        }
    }
}
