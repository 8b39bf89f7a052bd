package com.ralrazo.ui.new_event

/**
 * A data-driven confirmation question for the new-event flow: what is said,
 * the options offered and an optional note.
 */
data class ChoiceQuestion(
    /** What the question says. */
    val said: String,
    /** The options the question offers, in the order shown. */
    val options: List<ChoiceOption>,
    /** Optional note on the rule behind the question. */
    val note: ChoiceNote? = null,
)
