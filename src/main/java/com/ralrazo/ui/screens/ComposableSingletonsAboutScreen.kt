/*
 * Holds two stored composable lambdas that each draw AboutContent with fixed sample values, one
 * for an Android build and one for the web build. Both use lightSandColors, the default and serif
 * font families, no model bundle version and a hidden feedback address.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.update.AppVersion

/**
 * As a Kotlin object, its two lambdas are created once and shared by every caller.
 */
internal object ComposableSingletonsAboutScreen {
    // About content as shown for an Android build, with no-op callbacks.
    internal val androidAboutPreview: @Composable (() -> Unit) =
        @Composable {
            // The label "1.4 (15)" matches the version name and code but is a literal, so changing
            // AppVersion here does not update it.
            AboutContent(
                colors = lightSandColors,
                inter = FontFamily.Default,
                headerFont = FontFamily.Serif,
                version =
                    AppVersion(
                        name = "1.4",
                        code = 15L,
                    ),
                installedLabel = "1.4 (15)",
                platformName = "Android",
                modelBundleVersion = null,
                showFeedbackAddress = false,
                onOpenHelp = {},
                onOpenLicences = {},
                onOpen = {},
                onSendFeedback = {},
                onBack = {},
            )
        }

    // About content as shown for the web build, with no-op callbacks.
    internal val webAboutPreview: @Composable (() -> Unit) =
        @Composable {
            // The web variant uses code 0L, and its label is just "web" with no code in
            // parentheses.
            AboutContent(
                colors = lightSandColors,
                inter = FontFamily.Default,
                headerFont = FontFamily.Serif,
                version =
                    AppVersion(
                        name = "web",
                        code = 0L,
                    ),
                installedLabel = "web",
                platformName = "Web",
                modelBundleVersion = null,
                showFeedbackAddress = false,
                onOpenHelp = {},
                onOpenLicences = {},
                onOpen = {},
                onSendFeedback = {},
                onBack = {},
            )
        }
}
