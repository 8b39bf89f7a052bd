package com.ralrazo.ui.colours

/**
 * Settings-facing interface (enable/disable concepts, reset, manage learned
 * titles). Registered in the TitleColours locator.
 */
interface TitleColourSettings {
    /** Concepts with their toggle + strength - the settings list data. */
    suspend fun concepts(): List<ColourConcept>

    /**
     * Toggle a concept and/or set its strength. A null argument leaves that
     * setting unchanged.
     */
    suspend fun setConcept(name: String, on: Boolean? = null, strength: Double? = null)

    /**
     * Override one pole of a concept with the user's own colour.
     * A null [colour] clears the override.
     */
    suspend fun setPoleColour(concept: String, pole: String, colour: Colour?)

    /** Restore the built-in concept set. */
    suspend fun resetConcepts()

    /** The learned memory - event titles and their learned colours. */
    suspend fun learned(): List<LearnedColour>

    /** Forget one learned entry. */
    suspend fun forget(word: String)

    /**
     * Record a chosen colour against an event's title. [certain] marks a
     * deliberate colour choice versus a passive re-categorisation.
     */
    fun recordPick(title: String, colour: Colour, certain: Boolean = false)
}
