package com.ralrazo.ui.new_event

/** One answer the user can give to a confirmation question. */
data class ChoiceOption(
    /** The option's short label. */
    val label: String,
    /** A fuller explanation of the option. */
    val detail: String,
    /** The label for choosing this option. */
    val useLabel: String,
)
