/*
 * Immutable marker value: a minute, its look, an off-label, and an optional anchor minute.
 */
package com.ralrazo.ui.screens

internal data class StripMarker(
    val minute: Int,
    val look: MarkerLook,
    val offLabel: String,
    val anchorMinute: Int? = null
)
