package com.ralrazo.data.location

import com.ralrazo.location.GeoLocation

/**
 * Where Home is.
 */
data class HomeArea(
    val point: GeoLocation,
    /** Whether the point was learned. */
    val learned: Boolean,
    /** The country code home is in, or null when it is not known. */
    val countryCode: String?,
)
