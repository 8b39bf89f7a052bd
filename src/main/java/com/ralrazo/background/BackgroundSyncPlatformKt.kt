package com.ralrazo.background

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The platform, in reach of the screen. null when none is provided.
 */
val LocalBackgroundSyncPlatform = staticCompositionLocalOf<BackgroundSyncPlatform?> { null }
