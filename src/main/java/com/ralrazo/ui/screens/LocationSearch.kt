package com.ralrazo.ui.screens

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.location.KnownPlace
import com.ralrazo.data.location.KnownPlaces
import com.ralrazo.data.location.PhotonClient
import com.ralrazo.data.location.PhotonSearchResult
import com.ralrazo.data.location.PhotonSuggestion
import com.ralrazo.data.location.SavedPlace
import com.ralrazo.data.location.SavedPlacesStore
import com.ralrazo.location.GeoLocation
import kotlinx.coroutines.delay

/**
 * Holds the state of a place search: what has been typed, whether it is an
 * address or an area, and what came back.
 */
@Stable
class LocationSearch(
    initialQuery: String,
    private val knownPlaces: List<KnownPlace>,
    private val saved: SavedPlacesStore,
) {
    /** The address text put aside while an area is being chosen. */
    private var addressQuery: String = ""

    /** What has already been searched for, so the same text is not asked again. */
    private var lastQueried: String = initialQuery

    var query: String by mutableStateOf(initialQuery)
    var results: List<PhotonSuggestion> by mutableStateOf(emptyList())
        private set
    var state: SearchState by mutableStateOf(SearchState.IDLE)
        private set
    var mode: SearchMode by mutableStateOf(SearchMode.ADDRESS)
        private set

    /** The address text, also while an area is being chosen. */
    val addressText: String get() = if (mode == SearchMode.TOWN) addressQuery else query

    val savedPlaces: List<SavedPlace> get() = saved.places

    /** Saved places matching what was typed. Empty while choosing an area. */
    val savedMatches: List<SavedPlace>
        get() =
            if (mode == SearchMode.ADDRESS) {
                saved.matching(query)
            } else {
                emptyList()
            }

    /** Known places matching what was typed that are not already saved.
     *  Empty while choosing an area. */
    val ownMatches: List<KnownPlace>
        get() {
            if (mode != SearchMode.ADDRESS) return emptyList()
            return KnownPlaces
                .matching(query, knownPlaces)
                .filter { saved.find(it.location) == null }
        }

    /** What Photon found beyond the spots already listed above. */
    val otherResults: List<PhotonSuggestion>
        get() {
            // The OSM ids of saved and known places shown above, skipping those without one.
            val listed = (savedMatches.map { it.location } + ownMatches.map { it.location })
                .mapNotNull { id -> id.osmId }
                .toSet()
            // Suggestions without an OSM id are always kept, since they cannot match a listed
            // place.
            return results.filterNot { it.osmId != null && it.osmId in listed }
        }

    /**
     * Whether anything will be listed at all.
     *
     * Always true while choosing an area. With nothing typed, only the saved
     * places count.
     */
    fun hasAnythingToList(): Boolean =
        if (mode == SearchMode.TOWN) {
            true
        } else if (query.isBlank()) {
            savedPlaces.isNotEmpty()
        } else {
            // Loading, empty and error states keep the list shown even with nothing found yet.
            savedMatches.isNotEmpty() ||
                ownMatches.isNotEmpty() ||
                results.isNotEmpty() ||
                state in listedStates
        }

    /**
     * Asks for an area instead of a place. Whatever was being typed is kept
     * aside and comes back with [finishChoosingArea].
     */
    fun startChoosingArea() {
        // Stored before the query is emptied, so finishChoosingArea can bring it back.
        addressQuery = query
        mode = SearchMode.TOWN
        query = ""
        // Reset so that text matching the last address search is still asked as an area.
        lastQueried = ""
        forgetResults()
    }

    fun finishChoosingArea() {
        mode = SearchMode.ADDRESS
        query = addressQuery
        // Reset so the restored address is searched again in address mode rather than skipped.
        lastQueried = ""
        forgetResults()
    }

    /** Takes the given text and asks nothing further. lastQueried moves
     *  with it, so the same text is not searched straight back. */
    fun settle(text: String) {
        query = text
        lastQueried = text
        forgetResults()
    }

    fun clear() = settle("")

    /**
     * Asks for the current [query]. Clears the results when what is typed is
     * still too short, and does nothing when it is not new.
     */
    suspend fun search(
        client: PhotonClient,
        bias: GeoLocation?,
        lang: String,
    ) {
        val q = query.trim()
        // Under two characters after trimming: nothing is asked and old results are cleared.
        if (q.length < 2) {
            forgetResults()
            return
        }
        // Compared after trimming, so adding spaces alone does not start a new search.
        if (q == lastQueried) return
        state = SearchState.LOADING
        // If the coroutine is cancelled during this wait, nothing is asked and lastQueried is
        // unchanged.
        delay(600)
        // Whatever comes back, an error included, q then counts as asked and is not retried until
        // the text changes.
        show(ask(client, q, bias, lang))
        // Marked only once an answer has come back.
        lastQueried = q
    }

    private suspend fun ask(
        client: PhotonClient,
        q: String,
        bias: GeoLocation?,
        lang: String,
    ): PhotonSearchResult {
        if (mode == SearchMode.TOWN) {
            // Both searches ask for at most five suggestions.
            return client.searchTowns(q, bias, limit = 5, lang)
        }
        return client.search(q, bias, limit = 5, lang)
    }

    private fun show(result: PhotonSearchResult) {
        when (result) {
            is PhotonSearchResult.Success -> {
                results = result.suggestions
                state = SearchState.IDLE
            }
            PhotonSearchResult.Empty -> {
                results = emptyList()
                state = SearchState.EMPTY
            }
            is PhotonSearchResult.Error -> {
                // The previous results stay; only the state changes.
                state = SearchState.ERROR
            }
        }
    }

    private fun forgetResults() {
        results = emptyList()
        state = SearchState.IDLE
    }
}
