package com.ralrazo.search

/**
 * Scores events against the query, returning a score per event key.
 */
interface SemanticEventIndex {
    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend fun scoreEvents(query: String): Map<String, Float>
}
