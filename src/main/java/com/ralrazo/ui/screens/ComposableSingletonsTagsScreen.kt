package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import com.ralrazo.CalendarState

object `ComposableSingletons$TagsScreenKt` {
    internal val `lambda$_1130994879`: @Composable () -> Unit = @Composable {
        // Renders against a freshly constructed CalendarState, not shared app state.
        TagsScreen(CalendarState())
    }
}
