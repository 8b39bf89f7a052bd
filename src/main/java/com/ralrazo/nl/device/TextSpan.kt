package com.ralrazo.nl.device

/** A span of the input text: start and end offsets. */
data class TextSpan(val start: Int, val end: Int)
