package com.ralrazo.sharing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Announces that a member's name changed, so that anything showing names can
 * refresh. Nothing is stored beyond a counter.
 */
object MemberNameChanges {
    /** Counter increased by one on every change. */
    private val _changes = MutableStateFlow(0)

    /** Ticks once per change. */
    val changes: StateFlow<Int> = _changes

    /** Announce a change. */
    fun changed() {
        // Concurrent calls each add one because update retries until its write succeeds.
        // Collectors may still skip intermediate values.
        _changes.update { it + 1 }
    }
}
