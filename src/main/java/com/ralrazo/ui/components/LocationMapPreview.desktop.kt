package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ralrazo.data.location.LocationLayer

/**
 * Desktop map preview: always the styled placeholder. [hasLiveMapPreview] reports whether a
 * live map is shown, which is never the case on desktop.
 */
var hasLiveMapPreview: Boolean = false
    /**
     * Only this file can write the flag, and nothing here sets it, so it stays false.
     */
    private set

/**
 * Coordinates, layer and theme are ignored; every call shows the same placeholder.
 */
@Composable
fun LocationMapPreview(
    lat: Double,
    lon: Double,
    layer: LocationLayer,
    darkTheme: Boolean,
    modifier: Modifier,
) = MapPreviewPlaceholder(modifier)
