package com.ralrazo.categories

/** Brings stale rows of an [EmbeddingStore] up to date before they are read. */
interface EmbeddingRefresher {
    suspend fun refreshStale()
}
