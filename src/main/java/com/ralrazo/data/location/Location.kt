package com.ralrazo.data.location

import com.ralrazo.location.GeoLocation
import kotlinx.serialization.Serializable

/** How precise a found place is, from one house to a whole town. */
@Serializable
enum class LocationLayer {
    HOUSE,
    STREET,
    VENUE,
    LOCALITY,
    OTHER,
}

/**
 * Where an item takes place: the text the user sees ([name]), and when the place was picked from
 * a search, its point, precision and map id. [room] and [floor] narrow it inside a building;
 * [iWillBeHere] says the user will be there themselves.
 */
@Serializable
data class Location(
    val name: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val layer: LocationLayer = LocationLayer.OTHER,
    val osmId: Long? = null,
    val room: String? = null,
    val floor: String? = null,
    val iWillBeHere: Boolean = false,
) {
    /** The text shown for the place. */
    val displayText: String get() = name

    val hasCoordinates: Boolean get() = latitude != null && longitude != null

    /** The place's point, or null when it has none. */
    val geo: GeoLocation?
        get() = if (latitude != null && longitude != null) GeoLocation(latitude, longitude) else null

    companion object {
        /** A place that is only text, with nothing to put on a map. */
        fun label(text: String): Location = Location(name = text)

        /** The place [place] found by a search, with a room and floor inside it. */
        fun Geo(place: GeoPlace, room: String? = null, floor: String? = null): Location = Location(
            name = place.displayName,
            latitude = place.latitude,
            longitude = place.longitude,
            layer = place.layer.asLocationLayer,
            osmId = place.osmId.substringAfter('/').toLongOrNull(),
            room = room?.ifBlank { null },
            floor = floor?.ifBlank { null },
        )
    }
}

/** The kind of feature a place search found. */
enum class GeoLayer(val asLocationLayer: LocationLayer) {
    House(LocationLayer.HOUSE),
    Street(LocationLayer.STREET),
    Venue(LocationLayer.VENUE),
    Institution(LocationLayer.VENUE),
    Locality(LocationLayer.LOCALITY),
    Other(LocationLayer.OTHER),
}

/** A place a search found: its map id ("relation/1"), the query that found it, its name and point. */
data class GeoPlace(
    val osmId: String,
    val query: String,
    val displayName: String,
    val latitude: Double,
    val longitude: Double,
    val layer: GeoLayer = GeoLayer.Other,
)
