/*
 * One pole of a ColourConcept: a name, a nullable colour list and a recoloured flag.
 */
package com.ralrazo.ui.colours

data class ColourConceptPole(
    val name: String,
    val colours: List<Colour>?,
    val recoloured: Boolean,
)
