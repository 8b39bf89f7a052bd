package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.LightSandColors

/**
 * One shared instance held by the object; both callbacks are empty, so interactions in the preview
 * do nothing.
 */
internal object `ComposableSingletons$StepCountryKt` {
  // Preview content for the country step, using the light sand palette
  internal val stepCountryPreview: @Composable () -> Unit = {
    StepCountry(LightSandColors, FontFamily.Default, FontFamily.Serif, "United Kingdom — England & Wales", {}, {})
  }
}
