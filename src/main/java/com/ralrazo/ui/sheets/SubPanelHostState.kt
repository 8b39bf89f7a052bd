package com.ralrazo.ui.sheets

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Holds the stack of sub-panels shown by the sub-panel host. Composables inside
 * the host push and remove entries; the topmost entry supplies the title and
 * the back action.
 */
class SubPanelHostState {
    internal val entries: SnapshotStateList<SubPanelEntry> = mutableStateListOf<SubPanelEntry>()
    private val top: SubPanelEntry? get() = entries.lastOrNull()

    val isOpen: Boolean get() = entries.isNotEmpty()
    val title: String? get() = top?.title

    /** Back: delegates to the top entry's back action. */
    fun onBack() {
        // Does nothing when no entry is open.
        top?.onBack?.invoke()
    }

    internal fun push(entry: SubPanelEntry) {
        // Duplicate pushes are ignored, so re-pushing an entry already in the stack keeps its
        // place instead of moving it to the top.
        if (!entries.contains(entry)) entries.add(entry)
    }

    internal fun remove(entry: SubPanelEntry) {
        entries.remove(entry)
    }
}
