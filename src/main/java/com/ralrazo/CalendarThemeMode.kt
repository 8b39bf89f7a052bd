package com.ralrazo

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.ralrazo.ui.colours.ThemeColourTransformer

/** The active colour-set family (Light / Dark); defaults to Light. */
internal val LocalCalendarThemeMode = staticCompositionLocalOf { ThemeColourTransformer.Theme.LIGHT }
