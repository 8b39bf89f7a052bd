package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.LightSandColors

/**
 * One shared instance held by the object; the mixed flags show granted and denied states in one
 * preview, and all callbacks do nothing.
 */
internal object `ComposableSingletons$StepPermissionsKt` {
  // Preview content for the permissions step: calendar granted, the other permission not
  internal val stepPermissionsPreview: @Composable () -> Unit = {
    StepPermissions(LightSandColors, FontFamily.Default, FontFamily.Serif, true, false, {}, {}, onContinue = {})
  }
}
