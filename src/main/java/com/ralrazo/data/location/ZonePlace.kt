package com.ralrazo.data.location

import kotlinx.serialization.Serializable

/**
 * A place remembered for an event timezone, keyed by its zone id.
 */
@Serializable
data class ZonePlace(
    val zoneId: String,
    val location: Location
)
