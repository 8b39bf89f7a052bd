/*
 * Holds two fixed composable lambdas that draw PickerFormField with the same label and a click
 * handler that does nothing, one in date mode and one in time mode.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$PickerFormFieldKt` {
    internal val datePickerFieldPreview: @Composable () -> Unit = {
        PickerFormField(
            label = "Starts",
            value = "2026-12-30",
            onClick = {},
            pickerType = PickerType.Date,
        )
    }
    /**
     * The value string here is a time, matching PickerType.Time, just as the lambda above pairs a
     * date with PickerType.Date.
     */
    internal val timePickerFieldPreview: @Composable () -> Unit = {
        PickerFormField(
            label = "Starts",
            value = "09:00",
            onClick = {},
            pickerType = PickerType.Time,
        )
    }
}
