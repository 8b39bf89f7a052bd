package com.ralrazo.ui.colours

/**
 * A colour learned for a [word], together with the [events] it is associated
 * with.
 */
data class LearnedColour(
    val word: String,
    val colour: Colour,
    val events: List<String>,
)
