package com.ralrazo.data.location

import com.ralrazo.location.GeoLocation

/**
 * The resolved physical point for a tapped area: its [point], the locality [label],
 * and [needsNaming] — true when the user should be asked for a custom name.
 */
data class ResolvedArea(
    val point: GeoLocation,
    val label: AreaLabel,
    val needsNaming: Boolean
)
