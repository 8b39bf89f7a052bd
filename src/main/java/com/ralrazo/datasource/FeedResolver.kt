/*
 * Provides the feed fetch and resolve calls with fixed Error results that ignore their arguments,
 * so callers always take their failure path.
 */
package com.ralrazo.datasource

import kotlinx.serialization.json.JsonElement

class FeedResolver {

    // Desktop stubs: every call reports that feeds are not supported here.

    suspend fun fetchAndResolve(url: String, jsonPath: String): FeedResolveResult =
        FeedResolveResult.Error("Feed resolution is not yet supported on the desktop.")

    /**
     * If probeFeed is given this as its fetcher, friendlyFetchError matches none of its keywords
     * in this message, so the user sees "Couldn't fetch that feed."
     */
    suspend fun fetchText(url: String): FeedTextResult =
        FeedTextResult.Error("Feed fetching is not yet supported on the desktop.")

    suspend fun fetchJson(url: String): FeedFetchResult =
        FeedFetchResult.Error("Feed fetching is not yet supported on the desktop.")

    fun resolveJson(document: JsonElement, jsonPath: String): FeedResolveResult =
        FeedResolveResult.Error("Feed resolution is not yet supported on the desktop.")
}
