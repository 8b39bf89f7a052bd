package com.ralrazo.search

import com.ralrazo.models.EventInstance

/**
 * Search matches split into upcoming and past ones.
 * A blank query has no results ([EventsSearch.results] stays null).
 */
data class EventsSearchResults(
    val upcoming: List<EventInstance>,
    val past: List<EventInstance>,
)
