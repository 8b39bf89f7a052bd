package com.ralrazo.search

import com.ralrazo.models.EventInstance
import com.ralrazo.search.phonetic.PhoneticDistance

/**
 * Fuzzy event lookup returning ranked hits (best match first — see [ranking]).
 */
class EventSearch(
    /** Optional meaning-based ranker (null = no semantic tier). */
    private val semantic: SemanticEventIndex? = null,
) {

    /**
     * Ranks [candidates] for [query]. At most [limit] hits.
     *
     * [matchFragments] enables the [MatchTier.FRAGMENT] tier.
     *
     * A blank [query] filters nothing: the candidates in date/time order, every hit
     * [MatchTier.EXACT]-with-score-1.
     */
    suspend fun search(
        candidates: List<EventInstance>,
        query: String? = null,
        limit: Int = Int.MAX_VALUE,
        matchFragments: Boolean = false,
    ): List<EventMatch> {
        // This returns before the semantic index is consulted, so a blank query never triggers an
        // embedding refresh.
        if (query.isNullOrBlank()) return inDateOrder(candidates).take(limit)

        val query = query.trim()
        // With no semantic index the map is empty, and no candidate can reach the semantic tier.
        val semanticScores = semantic?.scoreEvents(query).orEmpty()
        return candidates
            .mapNotNull { match(it, query, semanticScores, matchFragments) }
            .sortedWith(ranking)
            .take(limit)
    }

    /**
     * Tiers are tried in a fixed order and the first that matches wins, so each candidate yields
     * at most one hit. Returning null drops the candidate from the results.
     */
    private fun match(
        instance: EventInstance,
        query: String,
        semanticScores: Map<String, Float>,
        matchFragments: Boolean,
    ): EventMatch? {
        // Exact: case-insensitive and whitespace-insensitive equality.
        if (instance.title.normalizedForMatch() == query.normalizedForMatch()) {
            return EventMatch(instance, MatchTier.EXACT, score = 1.0, isConfident = true)
        }

        // Fragment: the query matches a fragment of the title.
        if (matchFragments && titleFragment(instance.title, query) != null) {
            return EventMatch(instance, MatchTier.FRAGMENT, score = 1.0, isConfident = true)
        }

        // Semantic: precomputed vector similarity for this instance's event.
        val semanticScore = semanticScores[instance.id]?.toDouble()
        // A score below the floor falls through to the phonetic check rather than discarding the
        // candidate.
        if (semanticScore != null && semanticScore >= SEMANTIC_FLOOR) {
            return EventMatch(
                instance,
                MatchTier.SEMANTIC,
                score = semanticScore,
                isConfident = semanticScore >= SEMANTIC_CONFIDENT,
            )
        }

        // Phonetic: the title sounds like the query.
        val phonetic = PhoneticDistance.similarity(query, instance.title)
        if (phonetic >= PHONETIC_FLOOR) {
            return EventMatch(instance, MatchTier.PHONETIC, score = phonetic, isConfident = phonetic >= PHONETIC_CONFIDENT)
        }
        return null
    }

    /**
     * "Team Sync" and "teamsync" both normalize to "teamsync".
     */
    private fun String.normalizedForMatch() = lowercase().filterNot { it.isWhitespace() }

    private fun inDateOrder(candidates: List<EventInstance>) =
        candidates.sortedWith(compareBy({ it.occurrenceDate }, { it.time })).map {
            EventMatch(it, MatchTier.EXACT, score = 1.0, isConfident = true)
        }

    /**
     * Ranking sorts by tier ordinal, so reordering the MatchTier constants changes the result
     * order.
     */
    private companion object {
        /** Semantic score at or above which a hit is confident. */
        const val SEMANTIC_CONFIDENT = 0.75

        /** Minimum semantic score for a hit. */
        const val SEMANTIC_FLOOR = 0.550000011920929

        /** Phonetic score at or above which a hit is confident. */
        const val PHONETIC_CONFIDENT = 0.75

        /** Minimum phonetic similarity for a hit. */
        const val PHONETIC_FLOOR = 0.6

        /**
         * Orders hits best-match-first: tier rank, then score descending, then
         * date and time ascending as the tiebreak.
         */
        val ranking: Comparator<EventMatch> = compareBy<EventMatch> { it.tier.ordinal }
            .thenByDescending { it.score }
            .thenBy { it.instance.occurrenceDate }
            .thenBy { it.instance.time }
    }
}
