/*
 * Shows a date picker in a popup and, when a composition local supplies an opener rectangle,
 * places it just below that rectangle. DatePickerPopover builds the picker state and event cache,
 * then wraps the card in a HelpLayer whose screen id follows the expanded flag. UnderOpener first
 * records its own screen origin and only then offsets the card. DatePickerCard stores tapped days
 * in the shared state, and the confirm action reads them back from there.
 */
package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import com.ralrazo.help.HelpLayer
import kotlinx.datetime.LocalDate
import kotlin.math.roundToInt

/**
 * Date picker popover. Its help screen id follows whether the picker is expanded.
 */
@Composable
fun DatePickerPopover(
    initialDate: LocalDate,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
    startExpanded: Boolean = false,
) {
    // Created outside the Popup so the card and the help id read the same state object.
    val state = rememberDatePickerState(initialDate, startExpanded)
    val cache = rememberPickerEventCache()
    val opener = LocalOpener.current
    Popup(onDismissRequest = onDismiss) {
        // Toggling state.expanded switches the help id, for example from "screen.date-sheet" to
        // "screen.date-events".
        val mode = if (state.expanded) "date-events" else "date-sheet"
        HelpLayer(Modifier.fillMaxSize(), "screen.$mode") {
            // Without an opener, the card keeps the popup's default placement.
            if (opener == null) {
                DatePickerCard(state, onDismiss, initialDate, accent, today, cache, onConfirm)
            } else {
                UnderOpener(opener) {
                    DatePickerCard(state, onDismiss, initialDate, accent, today, cache, onConfirm)
                }
            }
        }
    }
}

/**
 * Places [content] just below the opener's on-screen bounds, relative to where this layout
 * itself sits on screen.
 */
@Composable
private fun UnderOpener(openerOnScreen: Rect, content: @Composable () -> Unit) {
    // Stays null until the first layout pass reports a position, and the card is not composed
    // until then.
    var origin by remember { mutableStateOf<Offset?>(null) }
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { origin = it.positionOnScreen() },
    ) {
        val current = origin
        if (current != null) {
            Box(
                Modifier.offset {
                    // Subtracting the origin turns screen coordinates into local ones: with the
                    // opener at left 120 and bottom 300, and the origin at (20, 50), the offset is
                    // (100, 250).
                    IntOffset(
                        (openerOnScreen.left - current.x).roundToInt(),
                        (openerOnScreen.bottom - current.y).roundToInt(),
                    )
                },
            ) {
                content()
            }
        }
    }
}

/** The picker card; tapping a day in the grid makes it the picked day. */
@Composable
private fun DatePickerCard(
    state: DatePickerState,
    onDismiss: () -> Unit,
    initialDate: LocalDate,
    accent: Color,
    today: LocalDate,
    cache: PickerEventCache,
    onConfirm: (LocalDate) -> Unit,
) {
    Column {
        MonthGrid(
            initialDate = initialDate,
            accent = accent,
            today = today,
            cache = cache,
            onPick = { state.picked = it },
        )
        // Confirms whatever state.picked holds when tapped, which is the last day picked in the
        // grid.
        PickerActions(onDismiss = onDismiss, onConfirm = { onConfirm(state.picked) })
    }
}
