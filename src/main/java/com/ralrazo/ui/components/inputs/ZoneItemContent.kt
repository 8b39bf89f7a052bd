package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

private class ZoneItemContent(
    private val items: List<Any>,
    private val ready: Boolean,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onChoose: (ZoneChoice) -> Unit
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a ZoneSearchRow; any other type throws ClassCastException.
        val row = items[index] as ZoneSearchRow
        // Keyed on all four inputs, so the handler is rebuilt only when one changes.
        val onPick = remember(focusManager, keyboard, onChoose, row) {
            ZonePickHandler(row, focusManager, keyboard, onChoose)
        }
        PlaceRow(row.name, row.place, ready, row.kind, onPick)
    }
}
