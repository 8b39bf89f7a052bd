package com.ralrazo.ui.screens.calendar_view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import com.ralrazo.models.EventInstance
import com.ralrazo.ui.screens.calendar_view.week_view.PeekInfo
import com.ralrazo.ui.screens.calendar_view.week_view.PointerPeek
import com.ralrazo.ui.screens.calendar_view.week_view.routeContains

import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate

// Pointer-driven peek host. Rows report hover through `peekOnHover`, the host tracks the pointer
// position through `pointerPeekHost`, and `PointerPeekLayer` reveals, retargets and dismisses the
// peek card from that state.

internal val LocalPointerPeek = staticCompositionLocalOf<PointerPeekState?> { null }

@Composable
internal fun rememberPointerPeekState(): PointerPeekState = remember { PointerPeekState() }

/**
 * Hosts the pointer peek on a parent box: records the host's coordinates and tracks the pointer
 * position over it (null once the pointer exits).
 */
internal fun Modifier.pointerPeekHost(state: PointerPeekState): Modifier =
    onGloballyPositioned { state.host = it }
        .pointerInput(state) {
            awaitPointerEventScope {
                while (true) {
                    // Reads in the Initial pass, so the host sees each pointer event before the
                    // rows do. Nothing is consumed, so the rows still get every event.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Exit clears the position, so the route check below reports false once the
                    // pointer leaves the host.
                    state.pointerAt =
                        if (event.type == PointerEventType.Exit) null
                        else event.changes.firstOrNull()?.position
                }
            }
        }

/**
 * Reports pointer enter/exit over this row to the surrounding [PointerPeekState]. The pointer
 * events are not consumed, so the row's own input still receives them.
 */
@Composable
internal fun Modifier.peekOnHover(instance: EventInstance, date: LocalDate): Modifier {
    // Without a surrounding peek state, the modifier adds nothing.
    val peek = LocalPointerPeek.current ?: return this
    // A one-slot array, not state, so updating the coordinates on every layout never triggers
    // recomposition.
    val coords = remember { arrayOfNulls<LayoutCoordinates>(1) }

    // Record the row's layout coordinates so its box can be resolved on enter.
    return onGloballyPositioned { coords[0] = it }
        .pointerInput(peek, instance, date) {
            awaitPointerEventScope {
                var inside = false
                while (true) {
                    val event = awaitPointerEvent()
                    val changed = event.changes.firstOrNull()
                    val position = changed?.position
                    // Enter and Exit decide directly. Move re-checks the row bounds in pixels, so
                    // a move to (-1, 5) counts as outside. Other events, such as presses and
                    // scrolls, keep the current state.
                    val now = when (event.type) {
                        PointerEventType.Enter -> true
                        PointerEventType.Exit -> false
                        PointerEventType.Move ->
                            position != null &&
                                position.x >= 0f && position.y >= 0f &&
                                position.x < size.width && position.y < size.height
                        else -> inside
                    }
                    // Only transitions notify the state, so repeated moves inside the row never
                    // re-enter.
                    if (now == inside) continue
                    inside = now
                    if (!now) {
                        peek.leave(instance)
                    } else {
                        // If the row has no box yet, `inside` stays true. No enter is sent until
                        // the pointer leaves and comes back.
                        val b = peek.boxOf(coords[0]) ?: continue
                        peek.enter(
                            PeekInfo(
                                instance,
                                date,
                                screenCenterX = b.center.x.toDp(),
                                screenBlockTop = b.top.toDp(),
                                screenBlockBottom = b.bottom.toDp(),
                                screenBlockLeft = b.left.toDp(),
                                screenBlockRight = b.right.toDp(),
                            ),
                        )
                    }
                }
            }
        }
}

/**
 * Renders the peek over the host.
 *
 *   - Pointer over the shown row, over the card, or on the route between them → keep alive.
 *   - Hover moved to another row → show that row's peek.
 *   - No live hover → dismiss after PeekLeaveMillis.
 *   - No peek shown → reveal the live hover, if any.
 *   - Paused → nothing is revealed or dismissed.
 */
@Composable
internal fun PointerPeekLayer(
    state: PointerPeekState,
    containerWidth: Dp,
    onOpen: (PeekInfo) -> Unit,
) {
    val density = LocalDensity.current
    // Whether the pointer lies on the route between the shown row's block and the card.
    val cardContainsPointer = remember(state, density) {
        // derivedStateOf restarts the effect only when this boolean flips, not on every pointer
        // move.
        derivedStateOf {
            val sb = state.shown ?: return@derivedStateOf false
            val r = state.card
            val ptr = state.pointerAt ?: return@derivedStateOf false
            r != null && routeContains(
                with(density) {
                    Rect(sb.screenBlockLeft.toPx(), sb.screenBlockTop.toPx(),
                        sb.screenBlockRight.toPx(), sb.screenBlockBottom.toPx())
                },
                r, ptr,
            )
        }
    }
    // Any key change cancels the running effect, including a pending dismiss delay. A pointer that
    // comes back onto a row or the card within PeekLeaveMillis therefore keeps the peek.
    LaunchedEffect(state.shown, state.hovered, state.onCard, cardContainsPointer.value, state.paused) {
        // Paused: no reveal, no dismiss.
        if (state.paused) return@LaunchedEffect
        val peek = state.shown
        // A row hover only counts if it isn't the row resting after a close.
        val live = state.hovered?.takeIf { it.event != state.restingAfterClose }

        if (peek == null) {
            // Re-reveal only from a live hover.
            if (live != null) state.open(live)
            return@LaunchedEffect
        }

        // Keeps the current peek while the pointer is on its row, on the card, or on the route
        // between them.
        if (peek.event != live?.event && !state.onCard && !cardContainsPointer.value) {
            if (live == null) {
                delay(PeekLeaveMillis)
                state.dismiss()
            } else {
                state.open(live) // hover retargeted to another row: swap the peek
            }
        }
    }

    val peek = state.shown ?: return
    PointerPeek(
        peek = peek,
        containerWidth = containerWidth,
        onHover = { state.onCard = it },
        onOpen = {
            state.close()
            onOpen(peek)
        },
        onClose = {
            state.close()
        },
        onPlaced = { if (it != state.card) state.card = it },
    )
}

// PeekLeaveMillis: how long after the pointer leaves the row (with no card hover) before the peek
// dismisses.
private const val PeekLeaveMillis = 150L

private const val PeekClosedSettleMillis = 200
