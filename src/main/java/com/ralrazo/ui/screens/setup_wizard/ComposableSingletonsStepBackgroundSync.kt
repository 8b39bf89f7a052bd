/*
 * Holds two composable lambdas that render the background sync setup step with the light sand
 * colors, default and serif fonts, the shared sample synced-things list and no-op callbacks. The
 * two differ only in the BackgroundSyncSetting they pass, so any change to StepBackgroundSync's
 * parameters must be mirrored in both calls.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.background.SyncFrequency
import com.ralrazo.lightSandColors
import com.ralrazo.ui.screens.backgroundsync.PREVIEW_SYNCED_THINGS

/**
 * Each val is built once when the object initializes, so the same lambda is reused, and each
 * remember keeps its no-op callback the same instance across recompositions.
 */
internal object `ComposableSingletons$StepBackgroundSyncKt` {
    // Preview content: background sync step with the default setting.
    internal val defaultSettingPreview: @Composable () -> Unit = {
        StepBackgroundSync(
            lightSandColors,
            FontFamily.Default,
            FontFamily.Serif,
            BackgroundSyncSetting(),
            PREVIEW_SYNCED_THINGS,
            false,
            remember { { _: BackgroundSyncSetting -> } },
            remember { {} },
            remember { {} }
        )
    }

    // Preview content: background sync step with a 30 minute frequency.
    internal val thirtyMinutePreview: @Composable () -> Unit = {
        StepBackgroundSync(
            lightSandColors,
            FontFamily.Default,
            FontFamily.Serif,
            BackgroundSyncSetting(SyncFrequency(30)),
            PREVIEW_SYNCED_THINGS,
            false,
            remember { { _: BackgroundSyncSetting -> } },
            remember { {} },
            remember { {} }
        )
    }
}
