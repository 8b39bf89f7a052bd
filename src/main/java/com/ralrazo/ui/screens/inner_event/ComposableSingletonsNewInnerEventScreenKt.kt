/*
 * Holds three preview lambdas that render NewInnerEventScreen with fixed preview data. Each one
 * offers one tag, has a createTag that returns that same tag whatever it is given, and passes
 * no-op save and back callbacks, so only the outer and existing inner events change between them.
 */
package com.ralrazo.ui.screens.inner_event

import androidx.compose.runtime.Composable

internal object ComposableSingletonsNewInnerEventScreenKt {
    /**
     * existingInner is not passed here, so the screen's default for it applies.
     */
    internal val newInnerEventPreview: @Composable () -> Unit = {
        NewInnerEventScreen(
            outer = previewOuterEvent,
            availableTags = listOf(previewTag),
            createTag = { _, _ -> previewTag },
            onSave = { _, _, _ -> },
            onBack = {},
        )
    }

    /**
     * This is the same as the first preview, but the outer event is previewOuterEventWithVariants.
     */
    internal val outerWithVariantsPreview: @Composable () -> Unit = {
        NewInnerEventScreen(
            outer = previewOuterEventWithVariants,
            availableTags = listOf(previewTag),
            createTag = { _, _ -> previewTag },
            onSave = { _, _, _ -> },
            onBack = {},
        )
    }

    /**
     * This is the only preview that passes existingInner, pairing a night inner event with a
     * night-shift outer event.
     */
    internal val existingInnerPreview: @Composable () -> Unit = {
        NewInnerEventScreen(
            outer = previewNightShiftOuterEvent,
            existingInner = previewNightInnerEvent,
            availableTags = listOf(previewTag),
            createTag = { _, _ -> previewTag },
            onSave = { _, _, _ -> },
            onBack = {},
        )
    }
}
