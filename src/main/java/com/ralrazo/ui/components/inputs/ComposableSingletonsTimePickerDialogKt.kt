/*
 * Holds composable lambdas stored once as object properties. They provide OK and Cancel button
 * labels for the time picker dialog, each in a wrapping and a one-line form, plus a preview of
 * EventTimePickerDialog. The labels take a RowScope receiver, so they fit row-scoped content
 * slots.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.datetime.LocalTime

object `ComposableSingletons$TimePickerDialogKt` {
    @Suppress("ktlint:standard:property-naming")
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * The one-line forms turn off soft wrap and allow a single line, so a narrow button keeps its
     * label on one line.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val cancelLabelOneLine: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", softWrap = false, maxLines = 1)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val okLabelOneLine: @Composable RowScope.() -> Unit = {
        Text(text = "OK", softWrap = false, maxLines = 1)
    }

    // Dialog shown at a fixed sample time with no-op callbacks
    @Suppress("ktlint:standard:property-naming")
    internal val timePickerDialogPreview: @Composable () -> Unit = {
        EventTimePickerDialog(
            LocalTime(14, 45),
            onDismissRequest = {},
            onTimeSelected = {}
        )
    }
}
