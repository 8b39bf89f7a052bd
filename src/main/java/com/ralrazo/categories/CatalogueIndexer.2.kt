package com.ralrazo.categories

/** Runs this refresher, then [then]. */
fun EmbeddingRefresher.andThen(then: EmbeddingRefresher): EmbeddingRefresher =
    object : EmbeddingRefresher {
        // [then] starts only after this refresher returns; if this one throws, [then] never runs.
        override suspend fun refreshStale() {
            this@andThen.refreshStale()
            then.refreshStale()
        }
    }
