package com.ralrazo.nl.device

/**
 * Finds address spans in a text, returned as two separate lists of spans.
 */
fun interface AddressSpans {
    fun spans(text: String): Pair<List<TextSpan>, List<TextSpan>>
}
