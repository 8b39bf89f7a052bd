/*
 * Each call answers at once with a fixed result, so callers must handle an Error from every search
 * and null from every reverse lookup as normal outcomes.
 */
package com.ralrazo.data.location

import com.ralrazo.location.GeoLocation

/**
 * Desktop stand-in without address search: searches report an error and reverse lookups
 * find nothing.
 */
class PhotonClient {
    /**
     * The same Error comes back whatever the query, bias, limit or language.
     */
    suspend fun search(
        query: String,
        bias: GeoLocation?,
        limit: Int = LocationConfig.MAX_RESULTS,
        lang: String = "en",
    ): PhotonSearchResult =
        PhotonSearchResult.Error("Address search is not yet supported on the desktop.")

    suspend fun searchTowns(
        query: String,
        bias: GeoLocation?,
        limit: Int = LocationConfig.MAX_RESULTS,
        lang: String = "en",
    ): PhotonSearchResult =
        PhotonSearchResult.Error("Address search is not yet supported on the desktop.")

    /**
     * Null means no place was found at the point.
     */
    suspend fun placeAt(point: GeoLocation, lang: String = "en"): PhotonSuggestion? = null

    suspend fun townAt(point: GeoLocation, lang: String = "en"): String? = null
}
