package com.ralrazo.categories

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger

/**
 * Semantic resolve: cosine-similarity the spoken query against the persisted [EmbeddingStore]
 * (tags and events by selector name, catalogue entries by their rows) and decide from the best
 * hit. A stale store is refreshed before it's read.
 *
 * Decision:
 *  - two or more top hits (one per kind) within CROSS_STORE_DELTA of the best -> Ambiguous
 *  - best >= RESOLVED_THRESHOLD (0.75)  -> Resolved
 *  - best in [AMBIGUOUS_THRESHOLD, RESOLVED_THRESHOLD) (0.55-0.75) -> Ambiguous
 *  - best < AMBIGUOUS_THRESHOLD -> NotFound
 *
 * Dedupe rules:
 *  - collapse to best hit per ENTITY (named selector, or one catalogue row per entry)
 *  - keep ONE hit per named selector in the choices
 */
class CategoryResolver(
    private val store: EmbeddingStore,
    private val model: EmbeddingModel,
    private val refresher: EmbeddingRefresher,
    // Optional: without a catalogue only tags and events are searched.
    private val catalogue: Catalogue? = null,
    // Places currently counted as "home" when ranking catalogue entries.
    private val places: () -> Set<String> = { emptySet() },
    // Optional display badge for a catalogue entry.
    private val badgeFor: (CatalogueEntry) -> String? = { null }
) {
    /** Best similarity score for one category. */
    private data class Hit(val ref: CategoryRef, val score: Float)

    suspend fun resolve(query: String, originalInput: String, inSpanSlot: Boolean = false): Result {
        /**
         * Stale embeddings are refreshed first so the store read below reflects current tags and
         * events.
         */
        refresher.refreshStale()
        catalogue?.prepare()
        val q = model.embed(query)
        val tagHits = bestHitPerEntity(q, CategoryKind.TAG)
        val eventHits = bestHitPerEntity(q, CategoryKind.EVENT)
        val (catalogueByEntry, widened) = catalogueHits(q)

        // In a span slot only catalogue hits that map to a span are kept.
        val catalogueHits = if (inSpanSlot) catalogueByEntry.filter { it.ref.toSpan() != null } else catalogueByEntry

        // When the catalogue search was widened past nearby entries, a close call is offered as a choice.
        if (widened) {
            // A non-null result here skips the normal decision entirely. Null falls through to it.
            val synthetic = confirmAbroad(catalogueHits, tagHits + eventHits, query)
            if (synthetic != null) return synthetic
        }

        // One entry per kind: its single best hit.
        val topTag = tagHits.maxByOrNull { it.score }
        val topEvent = eventHits.maxByOrNull { it.score }
        val topCatalogue = catalogueHits.maxByOrNull { it.score }
        /**
         * Kinds with no hits are dropped, so tops may hold fewer than three entries.
         */
        val tops = listOfNotNull(topTag, topEvent, topCatalogue)
        Logger.debug(PIPE, "4b. resolve(\"$query\"${if (inSpanSlot) ", span slot" else ""}): index[tags=${tagHits.size}, events=${eventHits.size}, catalogue=${catalogueHits.size}] tops=${tops.joinToString { it.describe() }} (thresholds resolved>=0.75 ambiguous>=0.55)")

        /**
         * The low-confidence band draws from every hit, catalogue included, not only the per-kind
         * tops.
         */
        val decided = decide(tops, tagHits + eventHits + catalogueHits, query, originalInput)
        Logger.debug(PIPE, "4c. decision: $decided")
        return decided
    }

    // --- hit collection -------------------------------------------------------------------------

    /** Best-scoring store row per referenced entity, as a named-selector hit. */
    private fun bestHitPerEntity(q: FloatArray, kind: CategoryKind): List<Hit> =
        store.byKind(kind)
            .map { row -> row to cosineSimilarity(q, row.embedding) }
            .groupBy { (row, _) -> row.refId } // one entry per selector/slug
            .values
            .map { rows ->
                val (row, score) = rows.maxByOrNull { it.second }!!
                // maxByOrNull keeps the first row on equal scores.
                Hit(
                    CategoryRef(kind = kind, name = row.selectorName),
                    score
                )
            }

    /** Best prototype score per catalogue ENTRY.
     *  Returns the hits plus whether the search was widened to entries away from home. */
    private fun catalogueHits(q: FloatArray): Pair<List<Hit>, Boolean> {
        // Without a catalogue the search is never widened.
        val cat = catalogue ?: return Pair(emptyList(), false)
        val inBand = places()
        val pairs = store.byKind(CategoryKind.CATALOGUE)
            .mapNotNull { row -> cat.byId(row.refId)?.let { row to it } }
        // Entries with no places count as near home, so they are always in the first pass.
        val (local, out) = pairs.partition { (_, entry) -> isNearHome(entry, inBand) }
        // A confident nearby match wins; otherwise widen to entries elsewhere, labelled with their places.
        val localBest = bestPerEntry(local, q)
        // If any nearby entry reaches AMBIGUOUS_THRESHOLD, entries away from home are never
        // scored, and names carry no place label.
        if (localBest.any { (_, score) -> score >= AMBIGUOUS_THRESHOLD }) {
            return Pair(localBest.map { (e, s) -> Hit(catalogueRef(e, e.name), s) }, false)
        }
        val hits = localBest + bestPerEntry(out, q)
        // The widened flag is true only when some hit exists. Widened names are labelled with
        // places, so the same entry reads differently from the local path.
        return Pair(hits.map { (e, s) -> Hit(catalogueRef(e, labelled(e)), s) }, hits.isNotEmpty())
    }

    /** An entry is near home if it has no places or one of its places is a current place. */
    private fun isNearHome(entry: CatalogueEntry, home: Set<String>): Boolean =
        entry.places.isEmpty() || entry.places.any { it in home }

    /** Best prototype score per entry: first wins on ties. */
    private fun bestPerEntry(
        rows: List<Pair<EmbeddingRow, CatalogueEntry>>,
        q: FloatArray
    ): List<Pair<CatalogueEntry, Float>> = rows
        .groupBy { (_, entry) -> entry.id }
        .values
        .map { group ->
            group.map { (row, entry) -> entry to cosineSimilarity(q, row.embedding) }
                .maxBy { it.second }
        }

    private fun catalogueRef(entry: CatalogueEntry, name: String): CategoryRef =
        CategoryRef(kind = CategoryKind.CATALOGUE, name = name,
            entry = entry, badge = badgeFor(entry))

    /** The entry name followed by up to three of its places, sorted. */
    private fun labelled(entry: CatalogueEntry): String {
        if (entry.places.isEmpty()) return entry.name
        val shown = entry.places.sorted().take(3).joinToString(", ")
        // Example: places {d, a, c, b} give "name (a, b, c, …)".
        return "${entry.name} ($shown${if (entry.places.size > 3) ", …" else ""})"
    }

    // --- decision engine ------------------------------------------------------------------------

    private fun decide(tops: List<Hit>, named: List<Hit>, query: String, originalInput: String): Result {
        crossStoreTie(tops, query)?.let { return it }
        // With no hit of any kind, the result is NotFound.
        val best = tops.maxByOrNull { it.score } ?: return notFound(query, originalInput)
        return when {
            best.score >= RESOLVED_THRESHOLD -> Result.Resolved(best.ref)
            best.score >= AMBIGUOUS_THRESHOLD -> lowConfidenceBand(named, query)
            else -> notFound(query, originalInput)
        }
    }

    /**
     * Ambiguous when the best top hit reaches AMBIGUOUS_THRESHOLD and at least two of the tops
     * (one per kind) are within CROSS_STORE_DELTA of it.
     */
    private fun crossStoreTie(tops: List<Hit>, query: String): Result.Ambiguous? {
        // A tie needs hits from at least two kinds.
        if (tops.size < 2) return null
        val best = tops.maxOf { it.score }
        if (best < AMBIGUOUS_THRESHOLD) return null
        // The comparison is strict, and the best hit is always its own peer. Example: best 0.80
        // with another top at 0.70 gives a gap of 0.10, so there is no tie and the decision
        // continues on 0.80.
        val peers = tops.filter { best - it.score < CROSS_STORE_DELTA }
        if (peers.size < 2) return null
        return Result.Ambiguous(query, peers.sortedByDescending { it.score }.map { it.toPair() }, true)
    }

    /** Hits at or above AMBIGUOUS_THRESHOLD, best first, one per selector, at most ten. */
    private fun lowConfidenceBand(hits: List<Hit>, query: String): Result.Ambiguous {
        // Sorting runs before distinctBy, so each selector keeps its highest score.
        val close = hits
            .filter { it.score >= AMBIGUOUS_THRESHOLD }
            .sortedByDescending { it.score }
            .distinctBy { it.ref.toSelector() }
            .take(10)
        return Result.Ambiguous(query, close.map { it.toPair() }, false)
    }

    /**
     * Offers the widened catalogue hits as a choice. Returns null when the best of them is below
     * AMBIGUOUS_THRESHOLD or an own tag/event hit beats it by CROSS_STORE_DELTA or more; an own hit
     * within CROSS_STORE_DELTA of it joins the choices.
     */
    private fun confirmAbroad(
        catalogueByEntry: List<Hit>,
        named: List<Hit>,
        query: String
    ): Result.Ambiguous? {
        // With no widened catalogue hits there is nothing to offer.
        val synthetic = catalogueByEntry.maxOfOrNull { it.score } ?: return null
        if (synthetic < AMBIGUOUS_THRESHOLD) return null
        val independent = named.maxByOrNull { it.score }
        // Example: own best 0.72, catalogue best 0.60 gives a gap of 0.12, which is at least 0.05.
        // The result is null, so the normal decision runs.
        if (independent != null && independent.score - synthetic >= CROSS_STORE_DELTA) return null
        // The own hit joins the choices only when it is strictly within CROSS_STORE_DELTA of the
        // catalogue best.
        val foil = independent?.takeIf { synthetic - it.score < CROSS_STORE_DELTA }
        // Cap the catalogue choices, then add a close-enough own hit
        val hits = catalogueByEntry
            .filter { synthetic - it.score < ABROAD_BAND }
            .sortedByDescending { it.score }
            .distinctBy { it.ref.toSelector() }
            .take(MAX_ABROAD_CHOICES)
            .plus(listOfNotNull(foil))
        return Result.Ambiguous(query, hits.sortedByDescending { it.score }.map { it.toPair() }, true)
    }

    private fun notFound(query: String, originalInput: String) =
        Result.NotFound(query, originalInput.contains(query, ignoreCase = true))

    private fun Hit?.describe(): String =
        if (this == null) "none" else "${ref.kind}:${ref.name}@$score"

    private fun Hit.toPair() = ref to score

    companion object {
        private val PIPE = LogTags.NL_PIPELINE
        const val RESOLVED_THRESHOLD = 0.75f
        const val AMBIGUOUS_THRESHOLD = 0.55f

        /** Top hits within this delta of the best count as a tie. */
        const val CROSS_STORE_DELTA = 0.05f

        /** Widened catalogue hits within this band of the best are offered. */
        private const val ABROAD_BAND = 0.1f

        /** Most widened catalogue choices offered. */
        private const val MAX_ABROAD_CHOICES = 6
    }
}
