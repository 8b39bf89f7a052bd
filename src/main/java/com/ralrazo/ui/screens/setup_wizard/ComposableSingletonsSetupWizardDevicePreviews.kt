package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.ui.screens.setup_wizard.components.DEFAULT_TAGS

/**
 * Holds preview content as shared lambda values. The no-op callbacks are wrapped in remember so
 * every recomposition reuses the same instance instead of creating a new one.
 */
internal object `ComposableSingletons$SetupWizardDevicePreviewsKt` {
    // Preview content: the tags step with each default tag in its default state and no custom tags.
    internal val stepTagsPreview: @Composable () -> Unit = {
        StepTags(
            lightSandColors,
            FontFamily.Default,
            FontFamily.Serif,
            DEFAULT_TAGS.associate { it.name to it.defaultOn },
            emptyList(),
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { {} },
            remember { {} },
            false
        )
    }
}
