/*
 * Immutable moon repeat settings, defaulting to "phase" mode at FULL, with a 40–60 illumination
 * range.
 */
package com.ralrazo.ui.sheets.repeat

data class MoonComposerState(
    val mode: String = "phase",
    val phase: String = "FULL",
    val illumination: Int = 50,
    val illuminationFrom: Int = 40,
    val illuminationTo: Int = 60,
    val half: String = "Any",
)
