/*
 * Provides one composable lambda that renders TagsScreen over a newly constructed default
 * CalendarState.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import com.ralrazo.CalendarState

object `ComposableSingletons$TagsScreenKt` {
    internal val tagsScreenPreview: @Composable () -> Unit = @Composable {
        TagsScreen(CalendarState())
    }
}
