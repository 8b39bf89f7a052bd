package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable

/**
 * Each lambda is built once and feeds one fixed text and state to CodeEntryPreview.
 */
object `ComposableSingletons$EnterCodeScreenKt` {
    internal val `lambda$1139905850`: @Composable () -> Unit = {
        CodeEntryPreview("K7M4F2X94B", EnterCodeState.Editing)
    }

    internal val `lambda$2137626650`: @Composable () -> Unit = {
        CodeEntryPreview("K7M4F2X94B", EnterCodeState.Editing)
    }

    internal val `lambda$1703342404`: @Composable () -> Unit = {
        CodeEntryPreview("K7M4F2X94BQR1TZP9WVC3HND", EnterCodeState.Connecting)
    }

    /**
     * Empty text with WrongCode(7) shows the error state with nothing typed.
     */
    internal val `lambda$-670330122`: @Composable () -> Unit = {
        CodeEntryPreview("", EnterCodeState.WrongCode(7))
    }

    internal val `lambda$915117115`: @Composable () -> Unit = {
        CodeEntryPreview("K7M4F2X94BQR1TZP9WVC3HND", EnterCodeState.NotFound)
    }

    internal val `lambda$-575044295`: @Composable () -> Unit = {
        CodeEntryPreview("K7M4F2X94BQR1TZP9WVC3HND", EnterCodeState.CalendarFull)
    }
}
