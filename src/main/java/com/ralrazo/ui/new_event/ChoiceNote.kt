package com.ralrazo.ui.new_event

/** A one-line note attached to a confirmation question. */
data class ChoiceNote(
    /** The informational line shown. */
    val line: String,
    /** Extra explanation, shown as supporting text. */
    val why: String? = null,
    /** A short reference for the rule behind the note. */
    val citation: String? = null,
    /** A URL the note links to, when there is a source to open. */
    val link: String? = null,
)
