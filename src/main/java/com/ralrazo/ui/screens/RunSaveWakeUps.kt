package com.ralrazo.ui.screens

/** Persist the Wake-ups toggle through [saveWakeUps]. */
internal suspend fun runSaveWakeUps(
    saveWakeUps: suspend (Boolean) -> Unit,
    enabled: Boolean
) = saveWakeUps(enabled)
