package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrazo.update.AppUpdater
import com.ralrazo.update.UpdateStatus

private suspend fun checkAndSetStatus(
    alpha: Boolean,
    updater: AppUpdater,
    statusState: MutableState<UpdateStatus>
) {
    // If check throws, the previous status stays in place.
    val status = check(alpha, updater)
    statusState.value = status
}
