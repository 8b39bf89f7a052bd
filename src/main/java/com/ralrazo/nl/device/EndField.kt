package com.ralrazo.nl.device

/**
 * An end time read from a slot value: the clock [end] with whether it was [ambiguous], or the
 * value given back as [unread] when it could not be read.
 */
data class EndField(val end: String?, val ambiguous: Boolean, val unread: String?)
