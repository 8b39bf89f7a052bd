/*
 * Draws one picker row for a lazy-list position by mapping it through items to an index into
 * names; that index chooses the label and, compared with selectedIndex, marks the row selected.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PickerItemContent(
    private val items: List<Int>,
    private val names: List<String>,
    private val selectedIndex: Int,
    private val onPick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // With items [3, 1], position 0 shows names[3] and reports 3 when clicked.
        val itemIdx = items[index]
        PickerRow(
            name = names[itemIdx],
            selected = itemIdx == selectedIndex,
            onClick = remember(onPick, itemIdx) { PickIndexAction2(onPick, itemIdx) },
        )
    }
}
