/*
 * Pairs a repeat rule's dsl string with its display text and composer type.
 */
package com.ralrazo.ui.sheets.repeat

data class Pattern(
    val dsl: String,
    val text: String,
    val composerType: ComposerType,
)
