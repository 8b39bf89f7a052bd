/*
 * Holds a preview lambda that draws StepWork with fixed sample values: light sand colors, default
 * and serif fonts, a weekday schedule from 9:00 to 17:00, and callbacks that do nothing.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.lightSandColors
import kotlinx.datetime.LocalTime

/** Composable lambdas of StepWork.kt */
@Suppress("unused")
object `ComposableSingletons$StepWorkKt` {
  internal val stepWorkPreview: @Composable () -> Unit = {
      StepWork(lightSandColors, FontFamily.Default, FontFamily.Serif,
          "Every weekday except bank holidays", "WD, !BankHolidays", LocalTime(9, 0),
          LocalTime(17, 0), 0, {  }, {  }, {  }, {
          // This callback takes two arguments and ignores both.
          _, _ ->
      }, {  }, {  })
  }
}
