/*
 * Holds a preview composable that shows TimeReadout for an entry state at 14:07, with minute
 * typing already started.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ralrazo.ui.LocalTimePickerClock
import kotlinx.datetime.LocalTime

object `ComposableSingletons$TimeReadoutKt` {
    @Suppress("ktlint:standard:property-naming")
    internal val typingMinutePreview: @Composable () -> Unit = {
        val clock = LocalTimePickerClock.current
        val state = remember {
            // remember builds the state and calls startTyping once, keeping it across
            // recompositions.
            TimeEntryState(LocalTime(14, 7), 0, DayOffsetMode.DONT_ALLOW_DAYS, 0, null, clock).apply {
                startTyping(DialUnit.Minute)
            }
        }
        TimeReadout(state)
    }
}
