package com.ralrazo.ui.adaptive

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Хост управления ориентацией; null, если его никто не предоставил.
 */
internal val LocalOrientationHost =
    staticCompositionLocalOf<OrientationHost?> { null }
