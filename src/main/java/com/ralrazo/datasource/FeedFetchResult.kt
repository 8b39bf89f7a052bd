/*
 * Outcome of fetching a feed: either the parsed JSON or an error message.
 */
package com.ralrazo.datasource

import kotlinx.serialization.json.JsonElement

sealed class FeedFetchResult {
    data class Success(val json: JsonElement) : FeedFetchResult()
    data class Error(val message: String) : FeedFetchResult()
}
