/*
 * Holds composable lambdas that each pass a fixed code string and an entry state to
 * CodeEntryPreview, covering editing, connecting, wrong-code, not-found and calendar-full states.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable

object `ComposableSingletons$EnterCodeScreenKt` {
    internal val editingPreview: @Composable () -> Unit = {
        CodeEntryPreview("K7M4F2X94B", EnterCodeState.Editing)
    }

    /**
     * Uses the same code and Editing state as editingPreview, so both render identically.
     */
    internal val editingPreviewAlt: @Composable () -> Unit = {
        CodeEntryPreview("K7M4F2X94B", EnterCodeState.Editing)
    }

    internal val connectingPreview: @Composable () -> Unit = {
        CodeEntryPreview("K7M4F2X94BQR1TZP9WVC3HND", EnterCodeState.Connecting)
    }

    /**
     * WrongCode is built with 7 and paired with an empty code string.
     */
    internal val wrongCodePreview: @Composable () -> Unit = {
        CodeEntryPreview("", EnterCodeState.WrongCode(7))
    }

    internal val notFoundPreview: @Composable () -> Unit = {
        CodeEntryPreview("K7M4F2X94BQR1TZP9WVC3HND", EnterCodeState.NotFound)
    }

    internal val calendarFullPreview: @Composable () -> Unit = {
        CodeEntryPreview("K7M4F2X94BQR1TZP9WVC3HND", EnterCodeState.CalendarFull)
    }
}
