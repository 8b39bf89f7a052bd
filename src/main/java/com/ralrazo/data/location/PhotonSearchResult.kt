package com.ralrazo.data.location

/**
 * Outcome of a Photon search.
 *
 * - [Success] — the matching suggestions.
 * - [Empty]   — nothing was found.
 * - [Error]   — the search failed, with a short message.
 */
sealed class PhotonSearchResult {
    data class Success(val suggestions: List<PhotonSuggestion>) : PhotonSearchResult()
    /**
     * Data object, so it prints as "Empty" and every reference compares equal.
     */
    data object Empty : PhotonSearchResult()
    data class Error(val message: String) : PhotonSearchResult()
}
