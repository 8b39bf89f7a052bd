package com.ralrazo.ui.components.inputs

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.ralrazo.LocalCalendarColors

/**
 * Re-provides the Material color scheme from [LocalCalendarColors] at the picker
 * root, so the picker primitives under it use the app's accent and surfaces
 * instead of the Material defaults.
 */
@Composable
fun CalendarPickerTheme(content: @Composable () -> Unit) {
    val colors = LocalCalendarColors.current
    // Starts from the enclosing scheme via copy, so roles not listed here, such as error and
    // secondary, keep their outer values. onPrimary is fixed to white rather than taken from the
    // app colors.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = colors.accent,
            onPrimary = Color.White,
            primaryContainer = colors.accentBg,
            onPrimaryContainer = colors.accent,
            tertiaryContainer = colors.accentBg,
            onTertiaryContainer = colors.accent,
            surface = colors.bg,
            onSurface = colors.text,
            onSurfaceVariant = colors.muted,
            outline = colors.border,
            outlineVariant = colors.border,
            surfaceVariant = colors.surface2,
            surfaceContainer = colors.surface,
            surfaceContainerHigh = colors.surface2,
        ),
        content = content,
    )
}
