package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

/**
 * The setup wizard's choices, held in memory for the rest of the running session.
 * Nothing goes to disk. [clear] drops them, so a wizard opened later starts afresh.
 */
internal object SetupWizardSession {
    /**
     * Keys are shared by the whole session. A key must always be kept with the same value type,
     * because the unchecked casts in keep fail only when the value is used.
     */
    private val kept = mutableMapOf<String, MutableState<Any?>>()

    /** Keep [key]'s state for the session, set by [initial] the first time only. */
    @Suppress("UNCHECKED_CAST")
    fun <T> keep(key: String, initial: () -> MutableState<T>): MutableState<T> =
        kept.getOrPut(key) { initial() as MutableState<Any?> } as MutableState<T>

    /** Forget everything kept, so the next wizard is a fresh start. */
    fun clear() = kept.clear()
}
