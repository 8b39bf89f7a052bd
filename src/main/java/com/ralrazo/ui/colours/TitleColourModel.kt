package com.ralrazo.ui.colours

/**
 * The UI abstraction over learned title -> colour suggestion.
 *
 * UI elements depend on this rather than the engine, and the suggestion the
 * UI sees is modelled in [TitleColourSuggestion].
 */
interface TitleColourModel {
    /**
     * The ranked colour suggestion for an event title: a main colour with
     * alternatives. Null when there is no suggestion.
     */
    suspend fun suggest(title: String): TitleColourSuggestion?

    /**
     * A caveat to surface in the UI. Null when nothing is disclosed.
     */
    val caveat: String? get() = null
}
