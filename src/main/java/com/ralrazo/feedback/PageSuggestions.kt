package com.ralrazo.feedback

/**
 * The rows the report screen's page field offers beneath itself while the user types. Beyond the
 * catalogue matches it keeps the page exactly as typed, last, as a row of its own when it is not
 * a known page.
 */
internal object PageSuggestions {

    /** The rows offered while [value] is typed: at most the catalogue's five, then the user's own text. */
    fun of(value: String): List<PageSuggestion> {
        // Trimmed so "  week " is matched, and offered back, as "week".
        val typed = value.trim()
        val fromCatalogue = FeedbackPages
            .matching(typed)
            .take(5)
            .map { page -> PageSuggestion(page = page, typed = typed, asTyped = false) }
        val rows = when {
            // An empty field, or a text isPage accepts, gets no own-text row; otherwise it comes
            // after the catalogue rows.
            typed.isNotEmpty() && !FeedbackPages.isPage(typed) ->
                fromCatalogue + PageSuggestion(page = typed, typed = typed, asTyped = true)
            else -> fromCatalogue
        }
        return rows
    }
}
