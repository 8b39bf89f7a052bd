package com.ralrazo.ui.colours

/**
 * One colour concept: its name and label, whether it is on, its strength and
 * its poles.
 */
data class ColourConcept(
    val name: String,
    val label: String,
    val on: Boolean,
    val strength: Double,
    val poles: List<ColourConceptPole>,
)
