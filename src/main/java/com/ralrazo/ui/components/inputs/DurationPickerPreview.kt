/*
 * Shows the duration picker dialog in a design-time preview, opened at Duration(1, 30), capped by
 * Duration.maxDuration(), with callbacks that do nothing.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.ralrazo.data_classes.Duration

@Preview(showBackground = true)
@Composable
private fun DurationPickerPreview() {
    DurationPickerDialog(
        initialDuration = Duration(1, 30),
        onDismissRequest = {},
        onDurationSelected = {},
        maxDuration = Duration.maxDuration(),
        dayOffsetMode = DayOffsetMode.ALLOW_BOTH_DAYS,
    )
}
