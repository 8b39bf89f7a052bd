package com.ralrazo.search

import com.ralrazo.categories.CategoryKind
import com.ralrazo.categories.EmbeddingModel
import com.ralrazo.categories.EmbeddingRefresher
import com.ralrazo.categories.EmbeddingStore
import com.ralrazo.categories.cosineSimilarity

/**
 * Meaning-based event lookup: event embeddings are kept in [EmbeddingStore] by
 * [EmbeddingRefresher]; search then scores every event by the best cosine
 * similarity between its stored vectors and an embedded query.
 */
class EmbeddingEventIndex(
    private val store: EmbeddingStore,
    private val model: EmbeddingModel,
    private val refresher: EmbeddingRefresher,
) : SemanticEventIndex {

    /**
     * An event with several stored vectors scores by its closest one. Events with no stored rows
     * are absent from the map.
     */
    override suspend fun scoreEvents(query: String): Map<String, Float> {
        // Bring stale embeddings up to date before scoring against the store.
        refresher.refreshStale()
        val vector = model.embed(query)
        // Only EVENT rows are read, so every key is an event refId.
        return store.byKind(CategoryKind.EVENT)
            .groupBy { it.refId }
            .mapValues { (_, rows) -> rows.maxOf { cosineSimilarity(vector, it.embedding) } }
    }
}
