package com.ralrazo.ui.components.inputs

import com.ralrazo.location.GeoLocation

/**
 * A sampled coordinate ([point]) together with the [label] shown for it.
 */
internal class BorderPlace(
    val point: GeoLocation,
    val label: String,
)
