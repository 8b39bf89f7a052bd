package com.ralrazo.data.location

/**
 * A single Photon search suggestion. Selecting one creates a [Location] at this
 * suggestion's point.
 *
 * [name] is the label the user sees, [context] an optional locality hint (may be blank),
 * [layer] the layer of the suggested feature, [osmId] the OSM feature id and [kind] the
 * feature's kind, if known.
 */
data class PhotonSuggestion(
    val name: String,
    val context: String,
    val layer: LocationLayer,
    val lat: Double,
    val lon: Double,
    val osmId: Long?,
    val kind: String? = null
) {
    /** "Name, Context" — or just "Name" when the context is blank. */
    val displayText: String
        get() = if (context.isNotBlank()) "$name, $context" else name

    /**
     * Convert this suggestion into a [Location] with the user's room/floor.
     * A blank [room] or [floor] is treated as not set (null).
     */
    fun toLocation(room: String?, floor: String?): Location =
        Location(
            name = displayText,
            latitude = lat,
            longitude = lon,
            layer = layer,
            osmId = osmId,
            room = room?.ifBlank { null },
            floor = floor?.ifBlank { null }
        )
}
