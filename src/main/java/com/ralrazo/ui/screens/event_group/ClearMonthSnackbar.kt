/*
 * Shows a snackbar naming the cleared month and suspends until it closes; tapping Undo puts the
 * shifts captured in before back into the wizard.
 */
package com.ralrazo.ui.screens.event_group

import com.ralrazo.locale.LocaleNames
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.ralrazo.ui.new_event.EventDraft

/**
 * “… cleared” snackbar with an Undo that puts the month's shifts back.
 */
internal suspend fun clearMonthSnackbar(
    snackbar: SnackbarHostState,
    wizard: EventGroupWizardState,
    clearMonthSnackbarDuration: SnackbarDuration,
    before: List<EventDraft>,
) {
    // showSnackbar suspends until the snackbar times out, is dismissed or has its action tapped.
    val result = snackbar.showSnackbar(
        message = "${LocaleNames.monthName(wizard.rotaMonth.firstDay().month)} cleared.",
        actionLabel = "Undo",
        duration = clearMonthSnackbarDuration,
    )
    // A Dismissed result leaves the month cleared.
    if (result == SnackbarResult.ActionPerformed) wizard.restoreShifts(before)
}
