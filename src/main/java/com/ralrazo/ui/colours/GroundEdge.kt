package com.ralrazo.ui.colours

// Minimum contrast ratio between a swatch and its ground; below it an edge
// colour is produced.
private const val EdgeContrast: Double = 3.0

/**
 * The ground edge for a swatch, or null when the swatch already contrasts
 * with the theme's ground by at least [EdgeContrast].
 *
 * The ground is the theme's dark background for [ThemeColourTransformer.Theme.DARK]
 * and its light background otherwise; the edge is the swatch adjusted to reach
 * the minimum contrast against that ground.
 */
fun groundEdgeFor(colour: Colour, theme: ThemeColourTransformer.Theme): Colour? {
    // Every theme other than DARK is measured against the light background.
    val ground =
        if (theme == ThemeColourTransformer.Theme.DARK) ThemeColourTransformer.darkBackground
        else ThemeColourTransformer.lightBackground
    // A ratio of exactly 3.0 already passes, so no edge is produced.
    if (ThemeColourTransformer.contrastRatio(colour, ground) >= EdgeContrast) return null
    // The edge is adjusted against the same ground chosen above.
    return ThemeColourTransformer.withMinimumContrast(colour, ground, EdgeContrast)
}
