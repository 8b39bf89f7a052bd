package com.ralrazo.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lightweight trigger for an ephemeral toast. [showCount] grows with every
 * [show], so a LaunchedEffect keyed on it re-runs even for a repeated message.
 */
class InlineToastState {
    /**
     * Only show and dismiss change the message and the count, so the counter can't be reset from
     * outside.
     */
    var message by mutableStateOf<String?>(null)
        private set

    var showCount by mutableIntStateOf(0)
        private set

    fun show(text: String) {
        this.message = text
        showCount++
    }

    fun dismiss() {
        // Leaves showCount as it is, so a later show of the same text still re-triggers.
        message = null
    }
}
