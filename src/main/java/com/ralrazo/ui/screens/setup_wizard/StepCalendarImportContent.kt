/*
 * Holds a composable lambda that shows the calendar import step in light sand colors with default
 * and serif fonts, where import and skip do nothing.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.lightSandColors

val StepCalendarImportContent: @Composable () -> Unit = {
    StepCalendarImport(
        colors = lightSandColors,
        inter = FontFamily.Default,
        headerFont = FontFamily.Serif,
        onImport = {},
        onSkip = {},
    )
}
