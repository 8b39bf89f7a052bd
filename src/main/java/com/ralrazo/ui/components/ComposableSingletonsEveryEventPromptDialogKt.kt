/*
 * Renders design-time previews of the two every-event dialogs for the same sample event, with
 * every callback a no-op so taps do nothing. Each preview builds its rows from previewCount and
 * shares previewChecklistValues, varying only the number and mix of rows and which rows start
 * checked.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.ralrazo.models.DeltaField

/**
 * The two prompt previews differ only in the count passed for Place, 3 here against 1 below.
 */
@Composable
@Preview(name = "3 items")
private fun multiItemPreview() {
    EveryEventPromptDialog(
        eventName = "Pottery Class",
        counts = listOf(previewCount(DeltaField.Place, 3)),
        onOverwrite = {},
        onKeepTheirOwn = {},
        onDismiss = {}
    )
}

@Composable
@Preview(name = "1 item")
private fun singleItemPreview() {
    EveryEventPromptDialog(
        eventName = "Pottery Class",
        counts = listOf(previewCount(DeltaField.Place, 1)),
        onOverwrite = {},
        onKeepTheirOwn = {},
        onDismiss = {}
    )
}

/** Two rows, the second with an own count below the number of events it applies to. */
@Composable
@Preview(name = "Ambiguous-only checklist")
private fun ambiguousOnlyChecklistPreview() {
    // Tags gets its count through the named days argument rather than positionally.
    EveryEventChecklistDialog(
        eventName = "Pottery Class",
        counts = listOf(
            previewCount(DeltaField.Place, 3),
            previewCount(DeltaField.Tags, days = 1)
        ),
        values = previewChecklistValues,
        onApply = {},
        onDismiss = {}
    )
}

/** Three rows, with the place row checked from the start. */
@Composable
@Preview(name = "All three checklist")
private fun threeFieldChecklistPreview() {
    // initiallyTicked is passed only here; the other checklist previews leave it at its default.
    EveryEventChecklistDialog(
        eventName = "Pottery Class",
        counts = listOf(
            previewCount(DeltaField.StartTime, 1),
            previewCount(DeltaField.Place, 3),
            previewCount(DeltaField.Tags, 2)
        ),
        values = previewChecklistValues,
        onApply = {},
        onDismiss = {},
        initiallyTicked = setOf(DeltaField.Place)
    )
}

/**
 * Five rows, each with a different DeltaField, the most of any preview here; no row is given
 * through initiallyTicked.
 */
@Composable
@Preview(name = "Five field checklist")
private fun fiveFieldChecklistPreview() {
    EveryEventChecklistDialog(
        eventName = "Pottery Class",
        counts = listOf(
            previewCount(DeltaField.StartTime, 1),
            previewCount(DeltaField.Duration, 3),
            previewCount(DeltaField.Place, 3),
            previewCount(DeltaField.Tags, 2),
            previewCount(DeltaField.Alerts, 2)
        ),
        values = previewChecklistValues,
        onApply = {},
        onDismiss = {}
    )
}
