/*
 * Builds fixed composable lambdas, each calling one recurring-event dialog with hard-coded strings
 * and empty callbacks, so every button press does nothing. The lambdas are created once, when the
 * object is first used, and hold no state between calls.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable

/**
 * Sample content for the recurring-event dialogs, filled with fixed
 * placeholder data and no-op callbacks.
 */
@Suppress("ObjectPropertyNaming")
object `ComposableSingletons$EditScopeDialogKt` {

    // ── EditScopeDialog ──────────────────────────────────────────────────────

    internal val editScopeDialogPreview: @Composable () -> Unit = @Composable {
        // Leaves out onThisAndFuture, so EditScopeDialog falls back to that parameter's default.
        EditScopeDialog(
            eventName = "Work",
            occurrenceLabel = "Thu, 27 Aug",
            onJustThisOne = {},
            onDismiss = {},
            onEveryEvent = {},
        )
    }

    /**
     * The same call as editScopeDialogPreview but with onThisAndFuture supplied, so the two
     * lambdas show the dialog with and without that argument.
     */
    internal val editScopeDialogThisAndFuturePreview: @Composable () -> Unit = @Composable {
        EditScopeDialog(
            eventName = "Work",
            occurrenceLabel = "Thu, 27 Aug",
            onJustThisOne = {},
            onDismiss = {},
            onThisAndFuture = {},
            onEveryEvent = {},
        )
    }

    // ── ConfirmEditDialog ────────────────────────────────────────────────────

    internal val confirmEditDialogPreview: @Composable () -> Unit = @Composable {
        ConfirmEditDialog(
            eventName = "Dentist",
            onConfirm = {},
            onDismiss = {},
        )
    }

    // ── RepeatScopeDialog ────────────────────────────────────────────────────

    internal val repeatScopeDialogPreview: @Composable () -> Unit = @Composable {
        // fromLabel is passed as text that is already formatted, so no date is parsed or formatted
        // here.
        RepeatScopeDialog(
            eventName = "Climbing",
            fromLabel = "Fri, 16 Oct",
            onEveryEvent = {},
            onFromHere = {},
            onDismiss = {},
        )
    }

    // ── SeriesEndDialog ──────────────────────────────────────────────────────

    internal val seriesEndDialogPreview: @Composable () -> Unit = @Composable {
        // now, withChange and detail arrive as finished sentences, so SeriesEndDialog only shows
        // the wording it is given and the dates in it come from the caller.
        SeriesEndDialog(
            eventName = "Climbing",
            now = "has 6 more occurrences.",
            withChange = "With this change it will end on Wed, 23 Sep.",
            detail = "Changing it keeps the rules already there ending on Fri, 2 Oct, and lets this change carry on.",
            onLeaveIt = {},
            onChangeEnd = {},
            onDismiss = {},
        )
    }
}
