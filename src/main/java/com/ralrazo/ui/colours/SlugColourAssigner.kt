package com.ralrazo.ui.colours

/**
 * Assigns a colour to a slug.
 *
 *  - No colours within scope -> the tag's primary colour, or a fixed fallback
 *    when there is none.
 *  - Otherwise -> the colour a [VoronoiColourFinder] on the background colour
 *    finds furthest from the colours within scope.
 */
object SlugColourAssigner {
    /**
     * Used only when nothing is in scope and the tag has no primary colour.
     */
    private val fallback = Colour(180, 83, 9)

    fun assign(
        backgroundColour: Colour,
        tagPrimaryColour: Colour?,
        coloursWithinScope: List<Colour>,
    ): Colour = if (coloursWithinScope.isEmpty()) (tagPrimaryColour ?: fallback) else {
        // Once any colour is in scope, the tag's primary colour is ignored.
        VoronoiColourFinder(backgroundColour).findFurthestColour(coloursWithinScope)
    }
}
