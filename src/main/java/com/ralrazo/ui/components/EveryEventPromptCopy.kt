package com.ralrazo.ui.components

/** The prompt's words, named rather than passed one by one. */
data class EveryEventPromptCopy(
    val title: String,
    val body: List<PromptPiece>,
    val detail: String,
    val overwriteLabel: String,
    val keepLabel: String,
)
