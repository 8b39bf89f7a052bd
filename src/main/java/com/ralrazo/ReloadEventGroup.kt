/*
 * Reloads the open event group by delegating to reloadOpenEventGroup.
 */
package com.ralrazo

internal suspend fun CalendarState.reloadEventGroup() {
    reloadOpenEventGroup()
}
