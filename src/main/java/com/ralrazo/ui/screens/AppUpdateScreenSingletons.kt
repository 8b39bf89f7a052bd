/*
 * Renders AppUpdateContent with fixed sample data in two states: one where a newer version is
 * offered and one where the installed version is current. Each lambda builds its own colors, font
 * families, UpdateStatus, Idle install progress and Markdown-style note strings, then hands them
 * to AppUpdateContent. All of its callbacks are empty lambdas. The onOpenPlay callback only
 * forwards to onLinkClick, which is also empty. The callbacks are wrapped in remember, so each
 * keeps the same instance across recompositions of its lambda. The two lambdas share nothing
 * except the lightSandColors palette.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.update.AppVersion
import com.ralrazo.update.InstallProgress
import com.ralrazo.update.UpdateStatus

/**
 * Each lambda is stored as a val, so it is created once when the object initialises and the same
 * function value is returned on every access. The two lambdas differ mainly in status and notes.
 * Available pairs installed 1.3 (code 12) with latest 1.4 (code 15), and its installedLabel "1.3
 * (12)" shows name and code together. UpToDate at 1.4 (15) passes null for availableNotes and
 * moves the first lambda's release notes into bundledNotes. Both pass installedFromPlay = false
 * and a null modelBundleVersion.
 */
internal object AppUpdateScreenSingletons {
    // Update screen with a newer version available
    val updateAvailableContent: @Composable () -> Unit = {
        val colors = lightSandColors
        val bodyFontFamily = FontFamily.Default
        val displayFontFamily = FontFamily.Serif
        val status: UpdateStatus = UpdateStatus.Available(
                current = AppVersion("1.3", 12L),
                latestName = "1.4",
                latestCode = 15L,
                apkUrl = ""
            )
        val currentVersionLabel = "1.3 (12)"
        val progress: InstallProgress = InstallProgress.Idle
        val isBusy = false
        val buildDate = "2026.08.17"
        val releaseNotes = "## Rotas & Shifts\n" +
            "\n" +
            "Rotas & Shifts is for a set of events with no ordinary week behind them.\n" +
            "\n" +
            "## Smaller changes\n" +
            "\n" +
            "- Opening an event from outside the current month now works."
        val changeNotes = "## Shift rota\n" +
            "\n" +
            "A group's rota now names the shift on each day."
        val onDismiss = remember { { } }
        val onRetry = remember { { } }
        val onLinkClick = remember { { _: String -> } }
        val onInstall = remember { { _: String -> } }
        AppUpdateContent(
            colors = colors,
            inter = bodyFontFamily,
            headerFont = displayFontFamily,
            status = status,
            installedLabel = currentVersionLabel,
            install = progress,
            installedFromPlay = false,
            modelBundleVersion = null,
            availableNotes = releaseNotes,
            bundledNotes = changeNotes,
            onBack = onDismiss,
            onRecheck = onRetry,
            onInstall = onInstall,
            onOpenPlay = { onLinkClick("") }
        )
    }

    // Update screen when the installed version is current
    val upToDateContent: @Composable () -> Unit = {
        val colors = lightSandColors
        val bodyFontFamily = FontFamily.Default
        val displayFontFamily = FontFamily.Serif
        val status: UpdateStatus = UpdateStatus.UpToDate(AppVersion("1.4", 15L))
        val currentVersionLabel = "1.4 (15)"
        val progress: InstallProgress = InstallProgress.Idle
        val isBusy = false
        val buildDate = "2026.08.17"
        val releaseNotes: String? = null
        val changeNotes = "## Rotas & Shifts\n" +
            "\n" +
            "Rotas & Shifts is for a set of events with no ordinary week behind them.\n" +
            "\n" +
            "## Smaller changes\n" +
            "\n" +
            "- Opening an event from outside the current month now works."
        val onDismiss = remember { { } }
        val onRetry = remember { { } }
        val onLinkClick = remember { { _: String -> } }
        val onInstall = remember { { _: String -> } }
        AppUpdateContent(
            colors = colors,
            inter = bodyFontFamily,
            headerFont = displayFontFamily,
            status = status,
            installedLabel = currentVersionLabel,
            install = progress,
            installedFromPlay = false,
            modelBundleVersion = null,
            availableNotes = releaseNotes,
            bundledNotes = changeNotes,
            onBack = onDismiss,
            onRecheck = onRetry,
            onInstall = onInstall,
            onOpenPlay = { onLinkClick("") }
        )
    }
}
