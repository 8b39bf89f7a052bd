package com.ralrazo.ui.components

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The last three calendar names noted: newer first, most recent at zero.
 */
object RecentCalendars {
    val names = mutableStateListOf<String>()

    /** Bring [name] to the front and make room for it: three of these, never more. */
    fun note(name: String) {
        // Removing first makes a repeated name move to the front instead of appearing twice.
        names.remove(name)
        names.add(0, name)
        while (names.size > 3) names.removeAt(names.lastIndex)
    }
}
