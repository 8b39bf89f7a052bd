package com.ralrazo.datasource

/**
 * Result of fetching feed text.
 */
sealed class FeedTextResult {
    data class Success(val text: String) : FeedTextResult()
    /**
     * Failure is returned as a value holding only a message string.
     */
    data class Error(val message: String) : FeedTextResult()
}
