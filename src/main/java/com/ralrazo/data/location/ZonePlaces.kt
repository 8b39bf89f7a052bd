package com.ralrazo.data.location

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The app-wide [ZonePlacesStore]. The default store has no repository, so it
 * neither loads nor saves anything.
 */
val LocalZonePlaces: ProvidableCompositionLocal<ZonePlacesStore> =
    staticCompositionLocalOf { ZonePlacesStore(null) }
