package com.ralrazo.sharing.sync

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Result of pulling remotely-shared events into the local store.
 *
 * [ids] holds the ids of the rows written this pass.
 */
@StabilityInferred(parameters = 0)
data class IngestSummary(
    val written: Int,
    val removed: Int,
    val tags: Int,
    val titles: List<String> = emptyList(),
    val completions: Int = 0,
    val declines: Int = 0,
    val ids: List<String> = emptyList()
) {
    /**
     * Titles and ids are not checked; only the counts decide whether the pass changed anything.
     */
    fun isNoOp(): Boolean = written == 0 && removed == 0 && tags == 0 && completions == 0 && declines == 0
}
