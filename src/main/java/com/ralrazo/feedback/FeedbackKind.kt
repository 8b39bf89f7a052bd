package com.ralrazo.feedback

/** The kind of feedback, with its label. */
enum class FeedbackKind(val label: String) { BUG("Bugs"), SUGGESTION("Suggestions") }
