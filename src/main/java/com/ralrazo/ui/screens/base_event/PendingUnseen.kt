package com.ralrazo.ui.screens.base_event

import com.ralrazo.data.UnseenReference

/**
 * Unseen references pending the user's confirmation. Once the user approves,
 * [saveAnyway] runs.
 */
data class PendingUnseen(
    val refs: List<UnseenReference>,
    val fromAddRule: Boolean,
    val saveAnyway: () -> Unit,
)
