package com.ralrazo.help

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.PlatformBackHandler

internal const val HELP_BUTTONS_SHOWN_PREF_KEY = "help_buttons_shown"

val LocalHelpMode = staticCompositionLocalOf<HelpModeState?> { null }
val LocalHelpTargets = staticCompositionLocalOf<HelpTargets?> { null }

/**
 * Marks this composable as a help target for [topic] with [conditions]; while
 * help mode is active it is outlined with a dashed accent border. No-op outside
 * a help-mode host.
 */
fun Modifier.helpTopic(
    topic: String,
    conditions: Set<String> = emptySet(),
): Modifier = composed {
    // Without a host, the modifier is returned unchanged and nothing is registered or drawn.
    val targets = LocalHelpTargets.current ?: return@composed this
    val mode = LocalHelpMode.current
    // Changing topic or conditions creates a new Target. The effect keyed on it then unregisters
    // the old one, and the new one has no bounds until the next layout pass.
    val target = remember(topic, conditions) {
        HelpTargets.Target(topic, conditions, passThrough = false)
    }
    DisposableEffect(targets, target) {
        targets.targets.add(target)
        onDispose { targets.targets.remove(target) }
    }
    val colors = LocalCalendarColors.current
    return@composed this
        .onGloballyPositioned { coordinates -> target.bounds = coordinates.boundsInWindow() }
        .drawWithContent {
            drawContent()
            if (mode?.active == true) {
                // The dashed outline is offset outward by the stroke width so it surrounds the
                // content instead of covering it.
                val stroke = 2.dp.toPx()
                drawRoundRect(
                    color = colors.accent,
                    topLeft = Offset(-stroke, -stroke),
                    size = Size(size.width + stroke * 2, size.height + stroke * 2),
                    cornerRadius = CornerRadius(6.dp.toPx()),
                    style = Stroke(
                        width = stroke,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                    ),
                )
            }
        }
}

/**
 * Marks this composable as a pass-through target in help mode: taps inside its
 * bounds reach the composable instead of opening a topic. No-op outside a
 * help-mode host.
 */
fun Modifier.helpPassThrough(): Modifier = composed {
    val targets = LocalHelpTargets.current ?: return@composed this
    // Every pass-through target shares this id. The id is never opened, because pass-through hits
    // return before a topic is looked up.
    val target = remember {
        HelpTargets.Target(id = "help.button", conditions = emptySet(), passThrough = true)
    }
    DisposableEffect(targets, target) {
        targets.targets.add(target)
        onDispose { targets.targets.remove(target) }
    }
    return@composed this.onGloballyPositioned { coordinates ->
        target.bounds = coordinates.boundsInWindow()
    }
}

@Composable
fun HelpLayer(
    modifier: Modifier = Modifier,
    screenTopic: String? = null,
    cornerButton: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val mode = LocalHelpMode.current
    if (mode == null) {
        // No host wiring: run the content untouched.
        Box(modifier) { content() }
        return
    }
    val targets = remember { HelpTargets() }
    // Modal layers stack: only the top layer handles back and shows the popup,
    // annotations and the open page.
    val layerKey = remember { Any() }
    DisposableEffect(mode, layerKey) {
        mode.layers.add(layerKey)
        onDispose { mode.layers.remove(layerKey) }
    }
    // Layers register in the order their effects run, so the most recently added layer counts as
    // the top one. When it leaves, the previous layer becomes top again.
    val topMost = mode.layers.lastOrNull() == layerKey
    val slop = LocalViewConfiguration.current.touchSlop
    val originInWindow = remember { mutableStateOf(Offset.Zero) }

    if (topMost) {
        // Back leaves help mode while it is active or annotating.
        PlatformBackHandler(mode.active || mode.annotating) { mode.leave() }
    }

    CompositionLocalProvider(LocalHelpTargets provides targets) {
        Box(
            modifier.onGloballyPositioned { originInWindow.value = it.positionInWindow() },
        ) {
            // While help mode is active, a tap opens the topic under it; drags and
            // pass-through targets are left alone.
            Box(
                Modifier.pointerInput(mode, targets) {
                    awaitEachGesture {
                        // The Initial pass lets this layer see the press before the content does,
                        // and requireUnconsumed = false starts a help tap even when a child has
                        // already consumed the down.
                        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        // Inactive help mode or an open page leaves gestures alone.
                        if (!mode.active || mode.openPage != null) return@awaitEachGesture
                        // down.position is local to this layer, while target bounds are in window
                        // coordinates. Adding the layer's window origin puts both in one space:
                        // origin (0, 100) plus tap (20, 30) gives (20, 130).
                        val position = originInWindow.value + down.position
                        val target = targets.hit(position)
                        // A pass-through hit leaves the whole gesture unconsumed, so the control
                        // underneath behaves normally.
                        if (target?.passThrough == true) return@awaitEachGesture
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            // If the tracked pointer is missing from an event, the gesture ends
                            // with nothing consumed and no topic opened.
                            val change = event.changes.firstOrNull { it.id == down.id }
                                ?: return@awaitEachGesture
                            // Once the pointer moves past touch slop, the gesture is dropped
                            // without consuming anything, so scrolling and dragging still reach
                            // the content.
                            if ((change.position - down.position).getDistance() > slop) {
                                return@awaitEachGesture // drag/scroll: not a tap
                            }
                            if (!change.pressed) {
                                // A help tap must not select/open whatever it lands on: consume the
                                // release so controls behind don't see a click.
                                change.consume()
                                break
                            }
                        }
                        // Open the topic of the target under the tap, if any.
                        target?.let { mode.open(it.id, it.conditions) }
                    }
                },
            ) {
                content()
            }
            if (cornerButton) {
                HelpButton(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 2.dp, end = 4.dp),
                )
            }
            if (topMost && mode.active && mode.openPage == null && !mode.popupHidden) {
                HelpModePopup(mode, screenTopic ?: mode.screenTopic, Modifier.align(Alignment.Center))
            }
            if (topMost && mode.annotating) {
                mode.annotations?.let { AnnotationOverlay(mode, it, originInWindow.value) }
            }
        }
        // The open page is drawn outside the layer's pointer handling.
        if (topMost) {
            mode.openPage?.let { HelpSheet(mode, it) }
        }
    }
}
