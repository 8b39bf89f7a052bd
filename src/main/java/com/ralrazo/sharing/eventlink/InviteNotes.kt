package com.ralrazo.sharing.eventlink

/**
 * Notes sent with an invite are templates: `{{Table}}` is filled with that person's value of the
 * detail "Table". A note that asks for a detail the person has no value for is not sent to them.
 */
object InviteNotes {
    private val PLACEHOLDER = Regex("""\{\{\s*([^{}]+?)\s*}}""")

    /** The detail names [markdown] asks for, each once, in the order they first appear. */
    fun placeholders(markdown: String): List<String> =
        PLACEHOLDER.findAll(markdown).map { it.groupValues[1] }.distinct().toList()

    /** [markdown] with every placeholder filled from [values]; null when one has no value. */
    fun fill(markdown: String, values: Map<String, String>): String? {
        if (placeholders(markdown).any { values[it].isNullOrBlank() }) return null
        return PLACEHOLDER.replace(markdown) { values.getValue(it.groupValues[1]) }
    }
}
