/*
 * Carries either a resolved feed's keys, item maps and count, or an error message.
 */
package com.ralrazo.datasource

sealed class FeedResolveResult {
    data class Success(val keys: List<String>, val items: List<Map<String, String>>, val itemCount: Int) : FeedResolveResult()
    data class Error(val message: String) : FeedResolveResult()
}
