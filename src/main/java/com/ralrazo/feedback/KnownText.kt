package com.ralrazo.feedback

/**
 * A piece of the user's own text, with the kind it was found as.
 */
data class KnownText(
    val text: String,
    val kind: KnownTextKind,
)
