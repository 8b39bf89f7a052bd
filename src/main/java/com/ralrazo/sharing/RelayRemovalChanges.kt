package com.ralrazo.sharing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** A counter bumped on every change to the relay removals, for observers of [changes]. */
object RelayRemovalChanges {
    private val version = MutableStateFlow(0)
    val changes: StateFlow<Int> = version
    /**
     * Atomic increment; a collector may see only the latest of several quick bumps.
     */
    fun changed() { version.update { it + 1 } }
}
