/*
 * Previews the segmented pill selector in two variants stacked in a padded column: a plain
 * two-option control and a two-option control whose options carry subtitle lines. Both use empty
 * selection callbacks, so tapping in the preview never moves the fixed selectedIndex.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Preview(showBackground = true)
@Composable
private fun SegmentedPillPreview() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Example without subtitles
        val modeOptions = listOf("Absolute", "Relative")
        SegmentedPill(
            options = modeOptions,
            selectedIndex = 0,
            onSelectionChange = {},
            modifier = Modifier.fillMaxWidth(),
        )

        // Vertical gap keeps the two pills apart in the preview.
        Spacer(Modifier.height(16.dp))

        // Example with subtitles
        val syncOptions = listOf("One Way", "Both Ways")
        // Holds one subtitle per option, in the same order and count as syncOptions.
        val syncSubtitles = listOf(
            "Events created in Calendite stay in Calendite",
            "Events created in Calendite sync to Google",
        )
        // Unlike the first pill, this one starts on index 1 and passes subLabels.
        SegmentedPill(
            options = syncOptions,
            selectedIndex = 1,
            onSelectionChange = {},
            modifier = Modifier.fillMaxWidth(),
            subLabels = syncSubtitles,
        )
    }
}
