/*
 * Holds one composable lambda that stacks three SyncFrequencySlider instances in a column padded
 * by 16 dp. Each slider gets a different SyncFrequency and an empty change callback, so no change
 * is passed on.
 */
package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.background.SyncFrequency

/**
 * Sample sliders for several frequencies, with callbacks that ignore changes.
 */
object `ComposableSingletons$SyncFrequencySliderKt` {
    internal val frequencySlidersPreview: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SyncFrequencySlider(SyncFrequency.everyHour, { })
            // Unlike its neighbours, this slider builds its SyncFrequency from the raw value 15
            // instead of a named one.
            SyncFrequencySlider(SyncFrequency(15), { })
            SyncFrequencySlider(SyncFrequency.OnlyWhenOpened, { })
        }
    }
}
