package com.ralrazo.ui.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlin.ranges.coerceAtMost

/**
 * True when the user's font scale is at least [threshold]. Used to gate structural
 * layout choices (stacked vs. single-line rows).
 */
@Composable
fun isLargeTextScale(threshold: Float = 1.3f): Boolean =
    LocalDensity.current.fontScale >= threshold

/**
 * Caps the user's font scale at [maxFontScale] while keeping the screen density, for
 * surfaces whose fixed layout would clip with an uncapped font scale.
 */
fun clampedDensity(density: Density, maxFontScale: Float = 1.3f): Density =
    Density(density.density, density.fontScale.coerceAtMost(maxFontScale))
