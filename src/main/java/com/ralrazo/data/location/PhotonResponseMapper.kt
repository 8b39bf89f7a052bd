/*
 * Turns a Photon HTTP status and JSON body into a search result, a town label or a single place.
 * Only 2xx statuses are decoded, and unknown JSON keys are ignored. Each feature with usable
 * coordinates becomes a PhotonSuggestion. Its display name, context line and layer are each picked
 * from fallbacks over the feature's properties. Other statuses become an error result or null.
 */
package com.ralrazo.data.location

import kotlinx.serialization.json.Json

internal object PhotonResponseMapper {
    private val json = Json { ignoreUnknownKeys = true }

    fun fromResponse(statusCode: Int, body: String, limit: Int): PhotonSearchResult = when (statusCode) {
        in 200..299 -> parse(body, limit)
        else -> PhotonSearchResult.Error("Photon answered HTTP $statusCode")
    }

    fun parse(body: String, limit: Int): PhotonSearchResult {
        // The return inside getOrElse exits parse itself, so any decode failure yields Error.
        val response = runCatching { json.decodeFromString<PhotonResponse>(body) }
            .getOrElse { return PhotonSearchResult.Error("Invalid response") }
        // The limit applies after unusable features are dropped, so with limit 1 a first feature
        // lacking geometry lets the second one through.
        val suggestions = response.features.mapNotNull(::toSuggestion).take(limit)
        return if (suggestions.isEmpty()) PhotonSearchResult.Empty else PhotonSearchResult.Success(suggestions)
    }

    /**
     * Town label from the first feature of a Photon response, or null for a non-2xx status,
     * an unreadable body or a feature without a usable name.
     */
    fun townName(statusCode: Int, body: String): String? {
        if (statusCode !in 200..299) return null
        val properties = runCatching { json.decodeFromString<PhotonResponse>(body) }
            .getOrNull()?.features?.firstOrNull()?.properties ?: return null

        val townTypes = setOf("city", "locality", "district")
        // The generic name counts as a town only for these types, and the explicit city, locality
        // or district fields still win over it.
        val townTypeName = if (properties.type?.lowercase(java.util.Locale.ROOT) in townTypes) {
            properties.name
        } else {
            null
        }
        return sequenceOf(
            properties.city,
            properties.locality,
            properties.district,
            townTypeName,
        ).firstOrNull { !it.isNullOrBlank() }
    }

    /**
     * First suggestion of a successful Photon response, or null if there is none.
     */
    fun firstPlace(statusCode: Int, body: String): PhotonSuggestion? =
        (fromResponse(statusCode, body, limit = 1) as? PhotonSearchResult.Success)?.suggestions?.firstOrNull()

    private fun toSuggestion(feature: PhotonFeature): PhotonSuggestion? {
        val coordinates = feature.geometry?.coordinates ?: return null
        if (coordinates.size < 2) return null
        // Coordinates follow GeoJSON order, so longitude comes first.
        val longitude = coordinates[0]
        val latitude = coordinates[1]
        val properties = feature.properties
        return PhotonSuggestion(
            name = primaryName(properties),
            context = contextLine(properties),
            layer = toLayer(properties),
            lat = latitude,
            lon = longitude,
            osmId = properties.osmId,
            kind = properties.type?.lowercase(java.util.Locale.ROOT)?.ifBlank { null },
        )
    }

    private fun primaryName(properties: PhotonProperties): String {
        properties.name?.takeIf { it.isNotBlank() }?.let { return it }
        // For example, housenumber "12" and street "Main St" give "12 Main St".
        val street = listOfNotNull(properties.housenumber, properties.street).filter { it.isNotBlank() }.joinToString(" ")
        if (street.isNotBlank()) return street
        return properties.city
            ?: properties.locality
            ?: properties.district
            ?: properties.country
            ?: "Unknown place"
    }

    /**
     * The street is shown here only when a name exists, since otherwise the street is already the
     * primary name; distinct drops repeated parts.
     */
    private fun contextLine(properties: PhotonProperties): String =
        listOfNotNull(
            properties.street.takeIf { !properties.name.isNullOrBlank() && !it.isNullOrBlank() },
            properties.city,
            properties.postcode,
            properties.country,
        ).filter { it.isNotBlank() }.distinct().joinToString(", ")

    /**
     * The Photon type is checked first, and the OSM key is only a fallback for unlisted or missing
     * types.
     */
    private fun toLayer(properties: PhotonProperties): LocationLayer = when (properties.type?.lowercase(java.util.Locale.ROOT)) {
        "house" -> LocationLayer.HOUSE
        "street" -> LocationLayer.STREET
        "city", "locality", "district", "state", "region", "postcode", "county" -> LocationLayer.LOCALITY
        else -> when (properties.osmKey?.lowercase(java.util.Locale.ROOT)) {
            "building", "amenity", "office", "shop", "tourism", "leisure", "aeroway", "historic",
            "healthcare", "railway",
            -> LocationLayer.VENUE
            "highway" -> LocationLayer.STREET
            "place" -> LocationLayer.LOCALITY
            else -> LocationLayer.OTHER
        }
    }
}
