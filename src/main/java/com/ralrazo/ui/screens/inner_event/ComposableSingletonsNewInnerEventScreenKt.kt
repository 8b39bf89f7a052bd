package com.ralrazo.ui.screens.inner_event

import androidx.compose.runtime.Composable

/**
 * Each lambda renders NewInnerEventScreen with fixed preview data. Callbacks do nothing, and
 * createTag ignores both arguments and returns previewTag.
 */
internal object ComposableSingletonsNewInnerEventScreenKt {
    internal val `lambda$912270608`: @Composable () -> Unit = {
        NewInnerEventScreen(
            outer = previewOuterEvent,
            availableTags = listOf(previewTag),
            createTag = { _, _ -> previewTag },
            onSave = { _, _, _ -> },
            onBack = {},
        )
    }

    internal val `lambda$311085732`: @Composable () -> Unit = {
        NewInnerEventScreen(
            outer = previewOuterEventWithVariants,
            availableTags = listOf(previewTag),
            createTag = { _, _ -> previewTag },
            onSave = { _, _, _ -> },
            onBack = {},
        )
    }

    /**
     * The only case that passes existingInner, so the screen opens on a stored inner event under a
     * night-shift outer event.
     */
    internal val `lambda$415498526`: @Composable () -> Unit = {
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
