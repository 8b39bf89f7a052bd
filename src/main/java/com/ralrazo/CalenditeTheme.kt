package com.ralrazo

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.rendering.rememberMinuteTick
import com.ralrazo.ui.rendering.LocalMinuteTick

/**
 * The top-level design-system theme.
 *
 * It supplies, for the whole calendar subtree:
 * - [LocalCalendarColors] — the light or dark sand palette, chosen by [darkTheme];
 * - [LocalCalendarThemeMode] — the resolved LIGHT/DARK mode;
 * - the body, header, title and mono font families;
 * - [LocalMinuteTick] — the current minute, updated as time passes;
 * - [MaterialTheme] with its defaults;
 * - [LocalTextSelectionColors] — the text-selection palette (handle plus a
 *   translucent band in the accent colour).
 */
@Composable
fun CalenditeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Mode and palette come from the same flag, so LocalCalendarThemeMode always matches
    // LocalCalendarColors.
    val themeMode = if (darkTheme) ThemeColourTransformer.Theme.DARK else ThemeColourTransformer.Theme.LIGHT
    // Read once here so every composable below sees the same minute and recomposes together when
    // it changes.
    val minuteTick by rememberMinuteTick()
    val colors = if (darkTheme) darkSandColors else lightSandColors
    // Code outside composition (the setup wizard, colour pickers) reads the shown theme here.
    SideEffect { ThemeColourTransformer.activeTheme.value = themeMode }
    CompositionLocalProvider(
        LocalCalendarColors provides colors,
        LocalCalendarThemeMode provides themeMode,
        LocalBodyFontFamily provides rememberBodyFontFamily(),
        LocalHeaderFontFamily provides rememberHeaderFontFamily(),
        LocalTitleFontFamily provides rememberTitleFontFamily(),
        LocalMonoFontFamily provides rememberMonoFontFamily(),
        LocalMinuteTick provides minuteTick,
    ) {
        MaterialTheme {
            // Accent at 30% alpha for the band keeps the selected text readable over it.
            val selection = TextSelectionColors(
                handleColor = colors.accent,
                backgroundColor = colors.accent.copy(alpha = 0.3f),
            )
            // Provided inside MaterialTheme so this palette overrides the selection colours
            // MaterialTheme sets for its own content.
            CompositionLocalProvider(LocalTextSelectionColors provides selection, content = content)
        }
    }
}
