/*
 * Carries two raw strings, rows and pattern, compared by value as a data class.
 */
package com.ralrazo.ui.sheets.repeat

data class ManualSeed(
    val rows: String,
    val pattern: String,
)
