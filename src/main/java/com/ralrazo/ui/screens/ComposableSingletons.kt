package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.LightSandColors

/**
 * Kotlin initializes this object on first access, so every caller shares one lambda instance.
 */
@Suppress("unused")
object ComposableSingletons {
  // Sample country settings content with the light sand palette and no-op callbacks
  internal val countrySettingsPreview: @Composable () -> Unit =
    {
      CountrySettingsContent(LightSandColors, FontFamily.Default, FontFamily.Serif, "United Kingdom — England & Wales", {  },
          {  })
    }
}
