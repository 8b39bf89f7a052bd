/*
 * Holds one composable lambda that stacks two SyncHoursBoxes in a column padded by 16 dp, with 12
 * dp between them. Both are built from SyncHours.default and get an empty change callback, so no
 * edit is passed on.
 */
package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.background.SyncHours

/**
 * Sample hour boxes in enabled and disabled state, with callbacks that ignore changes.
 */
object `ComposableSingletons$SyncHoursBoxesKt` {
    internal val hoursBoxesPreview: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SyncHoursBoxes(SyncHours.default, true, { })
            // The boolean second argument is the only thing that differs from the row above.
            SyncHoursBoxes(SyncHours.default, false, { })
        }
    }
}
