/*
 * Serves as a DisposableEffect result that, on disposal, hands any pending removed draft to the
 * settle callback.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralrazo.drafts.StoredDraft

class DraftsScreenDisposable(
    private val removedDelegate: MutableState<StoredDraft?>,
    private val settleDelegate: State<(StoredDraft) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Both states are read at disposal time, so the latest callback runs, and a null draft
        // settles nothing.
        removedDelegate.value?.let { settleDelegate.value(it) }
    }
}
