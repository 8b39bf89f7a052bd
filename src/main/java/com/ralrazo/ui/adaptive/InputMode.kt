package com.ralrazo.ui.adaptive

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Kind of input the user is working with: direct contact ([Touch]) or an indirect pointing
 * device such as a mouse or trackpad ([Pointer]).
 */
enum class InputMode {
    /**
     * Declaration order fixes the ordinals: Touch is 0, Pointer is 1.
     */
    Touch,
    Pointer,
}

/** Current input modality, provided by [ProvideInputMode]. */
val LocalInputMode = staticCompositionLocalOf { InputMode.Touch }

/**
 * Pins the mode when non-null. Null means the live detection in [ProvideInputMode] decides.
 */
val LocalInputModeOverride = staticCompositionLocalOf<InputMode?> { null }

/**
 * Two presses rather than one, so a single stray non-mouse press after mouse use does not flip the
 * mode.
 */
private const val TouchesToSwitch = 2

/**
 * Wraps the content and watches pointer events on the Initial pass without consuming them:
 * a mouse event switches to [InputMode.Pointer], [TouchesToSwitch] non-mouse presses in a row
 * switch to [InputMode.Touch].
 */
@Composable
fun ProvideInputMode(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val override = LocalInputModeOverride.current
    var mode by remember { mutableStateOf(initialInputMode()) }
    var touchesInARow by remember { mutableIntStateOf(0) }
    Box(
        modifier = modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees events before the children, and nothing is consumed,
                    // so the content still receives every event.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Events with no changes are skipped.
                    val pointer = event.changes.firstOrNull() ?: continue
                    if (pointer.type == PointerType.Mouse) {
                        // A mouse event breaks the streak, so touch counting restarts from zero
                        // afterwards.
                        touchesInARow = 0
                        mode = InputMode.Pointer
                    } else if (event.type == PointerEventType.Press) {
                        touchesInARow += 1
                        if (touchesInARow >= TouchesToSwitch) mode = InputMode.Touch
                    }
                }
            }
        },
    ) {
        // The override wins, but detection keeps running, so clearing the override restores the
        // live mode.
        CompositionLocalProvider(LocalInputMode provides (override ?: mode)) {
            content()
        }
    }
}

/**
 * Whether the expanded (desktop) shell is driven by a pointer. False below
 * [WindowTier.Expanded] regardless of mode.
 */
@Composable
fun isPointerShell(): Boolean =
    LocalWindowTier.current == WindowTier.Expanded && LocalInputMode.current == InputMode.Pointer
