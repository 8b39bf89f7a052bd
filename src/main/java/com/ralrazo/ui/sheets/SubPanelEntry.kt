package com.ralrazo.ui.sheets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue

/** One open view in the host's stack. */
internal class SubPanelEntry {
    var title by mutableStateOf<String?>(null)
    // neverEqualPolicy: every assignment counts as a change, even when the
    // same lambda instance is set again.
    var content by mutableStateOf<(@Composable ColumnScope.() -> Unit)?>(null, neverEqualPolicy())
    /**
     * Plain field, not snapshot state: it is only read when back is pressed, so reassigning it
     * never triggers recomposition.
     */
    var onBack: () -> Unit = {}
}
