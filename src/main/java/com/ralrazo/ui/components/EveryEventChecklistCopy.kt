package com.ralrazo.ui.components

/** The checklist's words, named rather than passed one by one. */
data class EveryEventChecklistCopy(
    val title: String,
    val body: List<PromptPiece>,
    val selectAll: String,
    val selectNone: String,
    val selected: String,
    val rows: List<ChecklistRow>,
    val captionTicked: List<PromptPiece>,
    val captionUnticked: String,
    val applyLabel: String,
)
