package com.ralrazo.feedback

object EventChoices {
    /**
     * The choices whose event title contains what has been typed, ignoring case,
     * sorted by title. Blank input matches every choice.
     */
    fun matching(choices: List<EventChoice>, typed: String): List<EventChoice> {
        // Trimmed, so input of only spaces counts as blank and matches every choice.
        val needle = typed.trim()
        return choices.filter { choice ->
            needle.isEmpty() || choice.event.title.contains(needle, ignoreCase = true)
        }.sortedBy { it.event.title.lowercase() }
    }
}
