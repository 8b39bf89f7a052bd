package com.ralrazo.data.location

import com.ralrazo.location.GeoLocation

import kotlinx.serialization.Serializable

/** The place Discovery's "search this area" was anchored on. */
@Serializable
data class SearchArea(val name: String, val lat: Double, val lon: Double) {
    /**
     * Has no backing field, so it is not serialized; it is rebuilt on each read.
     */
    val point: GeoLocation get() = GeoLocation(lat, lon)
}
