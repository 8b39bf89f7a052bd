package com.ralrazo.search

import com.ralrazo.models.EventInstance

/** One search hit: the occurrence, how it matched, a score, and whether that score is confident. */
data class EventMatch(
    val instance: EventInstance,
    val tier: MatchTier,
    val score: Double,
    val isConfident: Boolean,
)
