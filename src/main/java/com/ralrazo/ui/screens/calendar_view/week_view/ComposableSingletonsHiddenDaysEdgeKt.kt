/*
 * Holds two preview lambdas that call HiddenDaysEdge with hidden counts of 1 and 3, each taking
 * its colours from LocalCalendarColors and its font from LocalBodyFontFamily.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.Composable

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

internal object `ComposableSingletons$HiddenDaysEdgeKt` {
    internal val oneHiddenDayPreview: @Composable () -> Unit = {
        HiddenDaysEdge(
            hidden = 1,
            colors = LocalCalendarColors.current,
            inter = LocalBodyFontFamily.current,
        )
    }

    /**
     * Identical to the lambda above except hidden is 3 instead of 1.
     */
    internal val threeHiddenDaysPreview: @Composable () -> Unit = {
        HiddenDaysEdge(
            hidden = 3,
            colors = LocalCalendarColors.current,
            inter = LocalBodyFontFamily.current,
        )
    }
}
