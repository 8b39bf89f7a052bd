/*
 * Replaces the state's tags with what repository.yourTags() returns.
 */
package com.ralrazo

internal suspend fun CalendarState.loadTags() {
    tags = repository.yourTags()
}
