/*
 * Saves the chosen event defaults, then increments the app defaults revision counter.
 */
package com.ralrazo.ui.screens

import com.ralrazo.CalendarState
import com.ralrazo.models.AppEventDefaults

internal suspend fun saveDefaultAlerts(state: CalendarState, chosen: AppEventDefaults) {
    state.repository.setAppEventDefaults(chosen)
    state.appDefaultsRevision++
}
