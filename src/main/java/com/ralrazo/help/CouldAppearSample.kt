/*
 * Two kinds of sample for an optional part: chip or words.
 */
package com.ralrazo.help

sealed interface CouldAppearSample {
    data class Chip(val text: String) : CouldAppearSample
    data class Words(val text: String) : CouldAppearSample
}
