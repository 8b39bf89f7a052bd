package com.ralrazo.data

/**
 * One run of display text, optionally struck through or bold.
 */
data class TextPart(val text: String, val struck: Boolean = false, val bold: Boolean = false)
