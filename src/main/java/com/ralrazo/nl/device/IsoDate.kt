/*
 * A date string with three flags, each false unless set.
 */
package com.ralrazo.nl.device

internal data class IsoDate(
    val date: String,
    val by: Boolean = false,
    val weekdayMismatch: Boolean = false,
    val past: Boolean = false,
)
