/*
 * Previews both battery optimisation cards stacked in one padded column, 12 dp apart and aligned
 * to the start edge, so they can be compared together.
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

@Preview
@Composable
private fun BatteryOptimisationCardPreview() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The empty lambda is the only argument passed, so tapping this card in the preview does
        // nothing.
        BatteryOptimisationCard({})
        BatteryOptimisationOffCard()
    }
}
