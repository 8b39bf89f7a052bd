/*
 * Previews the sync day diagram twice: first inside its settings card with a default setting, then
 * on its own with a 30-minute frequency. The column adds no gap between children, so the second
 * diagram's 16 dp top padding is what separates the two.
 */
package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.background.SyncFrequency

@Preview(showBackground = true)
@Composable
private fun SyncDayDiagramPreview() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top, // Normal spacing
        horizontalAlignment = Alignment.Start
    ) {
        // Example 1: Settings card with default setting
        val safeSetting = BackgroundSyncSetting()
        // Because onHoursChange ignores its input, changing hours in the preview leaves the
        // setting unchanged.
        SyncDayDiagramCard(setting = safeSetting, onHoursChange = {})

        // Only the frequency is given, so all other fields keep their default values.
        val makeSetting = BackgroundSyncSetting(frequency = SyncFrequency(
            minutes = 30
        ))

        // Example 2: Raw SyncDayDiagram with specific modifier
        SyncDayDiagram(
            setting = makeSetting,
            modifier = Modifier.padding(top = 16.dp)
        )

    }
}
