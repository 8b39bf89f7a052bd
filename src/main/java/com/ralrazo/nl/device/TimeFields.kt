package com.ralrazo.nl.device

/** Raw lexical time fields of a time-producing segment. */
data class TimeFields(val start: String? = null, val end: String? = null,
    val ambiguous: Boolean = false, val approx: Boolean = false,
    val by: Boolean = false, val inMinutes: Long? = null,
    val sun: String? = null, val sunOffset: String? = null,
    val part: String? = null, val unread: String? = null)
