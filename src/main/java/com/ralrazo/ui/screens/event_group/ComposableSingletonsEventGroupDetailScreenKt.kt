package com.ralrazo.ui.screens.event_group

import androidx.compose.runtime.Composable
import com.ralrazo.models.EventSeries

/**
 * One shared instance; the series argument is ignored, so no content appears.
 */
internal object `ComposableSingletons$EventGroupDetailScreenKt` {
    /** Content slot that draws nothing for a series. */
    internal val noSeriesContent: @Composable (EventSeries) -> Unit = { _ -> }
}
