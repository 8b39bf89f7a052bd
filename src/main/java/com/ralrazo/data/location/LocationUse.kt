package com.ralrazo.data.location

/** A location you have used before, as it was entered. */
data class LocationUse(
    val displayText: String,
    val lat: Double?,
    val lon: Double?,
    /** [LocationLayer] by name, exactly as stored: this holds strings, not enums. */
    val layer: String,
    val osmId: Long?,
    /** The title of the event the location was used for. */
    val eventTitle: String,
)
