package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.LightSandColors

/**
 * One shared instance held by the object; all four callbacks are empty, so interactions in the
 * preview have no effect.
 */
internal object `ComposableSingletons$StepHomeKt` {
  // Preview content for the home step, with no location and no repository
  internal val stepHomePreview: @Composable () -> Unit = {
    StepHome(LightSandColors, FontFamily.Default, FontFamily.Serif, null, null, {}, {}, {}, {})
  }
}
