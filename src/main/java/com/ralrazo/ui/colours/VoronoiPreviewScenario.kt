/*
 * Pairs a named preview scenario with its list of seed colours.
 */
package com.ralrazo.ui.colours

internal data class VoronoiPreviewScenario(
    val name: String,
    val seedColours: List<Colour>
)
