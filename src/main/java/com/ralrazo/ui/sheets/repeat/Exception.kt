/*
 * Immutable record of DSL, text and composer type; in this package, "Exception" names this class.
 */
package com.ralrazo.ui.sheets.repeat

data class Exception(val dsl: String, val text: String, val composerType: ComposerType)
