/*
 * Stores two composable lambdas that render IcsImportPreviewContent with the light sand colors,
 * default and serif fonts, and import and cancel actions that do nothing; they differ only in the
 * data passed.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.lightSandColors

/**
 * Supplies five events, three sample titles and a categories line built by icsCategoriesLine, with
 * errorMessage left null.
 */
@JvmField
internal val icsImportSuccessPreview: @Composable () -> Unit = {
    IcsImportPreviewContent(
        colors = lightSandColors,
        inter = FontFamily.Default,
        headerFont = FontFamily.Serif,
        eventCount = 5,
        sampleTitles = listOf("Team Standup", "Dentist", "Flight to Lisbon"),
        errorMessage = null,
        categoriesLine = icsCategoriesLine(3, listOf("Travel", "Family")),
        onImport = {},
        onCancel = {},
    )
}

/**
 * A null count and categories line plus empty titles leave errorMessage as the only populated
 * input.
 */
@JvmField
internal val icsImportFailurePreview: @Composable () -> Unit = {
    IcsImportPreviewContent(
        colors = lightSandColors,
        inter = FontFamily.Default,
        headerFont = FontFamily.Serif,
        eventCount = null,
        sampleTitles = emptyList(),
        errorMessage = "That file doesn't look like a calendar, or it has no events in it.",
        categoriesLine = null,
        onImport = {},
        onCancel = {},
    )
}
