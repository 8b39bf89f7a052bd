package com.ralrazo.models

import kotlinx.datetime.TimeZone
import kotlinx.datetime.UtcOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.abs

/**
 * The areas time zones cover, read from a GeoJSON feature collection whose features carry the
 * zone id in `properties.tzid` and a `Polygon` or `MultiPolygon` geometry ([load]).
 */
object TimeZoneBoundaries {
    /** Each zone's outer rings, as lists of `[longitude, latitude]` points. */
    private var rings: Map<String, List<List<List<Double>>>> = emptyMap()

    /** Replaces the boundaries with those in [geoJson]; features it cannot read are skipped. */
    fun load(geoJson: String) {
        val features = Json.parseToJsonElement(geoJson).jsonObject["features"]?.jsonArray.orEmpty()
        rings = features.mapNotNull { feature ->
            runCatching {
                val obj = feature.jsonObject
                val id = obj.getValue("properties").jsonObject.getValue("tzid").jsonPrimitive.content
                val geometry = obj.getValue("geometry").jsonObject
                val coordinates = geometry.getValue("coordinates").jsonArray
                val polygons = when (geometry.getValue("type").jsonPrimitive.content) {
                    "Polygon" -> listOf(coordinates)
                    "MultiPolygon" -> coordinates.map { it.jsonArray }
                    else -> emptyList()
                }
                id to polygons.map { polygon -> points(polygon.first()) }
            }.getOrNull()
        }.groupBy({ it.first }, { it.second }).mapValues { (_, lists) -> lists.flatten() }
    }

    private fun points(ring: JsonElement): List<List<Double>> =
        (ring as JsonArray).map { point -> point.jsonArray.take(2).map { it.jsonPrimitive.double } }

    /**
     * The middle of [zoneId]'s largest area as `[longitude, latitude]`: the mean of its outer
     * ring's points. Null for a zone not loaded.
     */
    fun middleOf(zoneId: String): List<Double>? {
        val ring = rings[zoneId]?.maxByOrNull { area(it) }?.takeIf { it.isNotEmpty() } ?: return null
        return listOf(ring.sumOf { it[0] } / ring.size, ring.sumOf { it[1] } / ring.size)
    }

    /** The area [ring] encloses, in squared degrees, by the shoelace formula. */
    private fun area(ring: List<List<Double>>): Double =
        abs(ring.indices.sumOf { i ->
            val (x1, y1) = ring[i]
            val (x2, y2) = ring[(i + 1) % ring.size]
            x1 * y2 - x2 * y1
        }) / 2

    /** The zone whose area holds the point at [latitude], [longitude]; null when none loaded does. */
    fun zoneAt(latitude: Double, longitude: Double): String? =
        rings.entries.firstOrNull { (_, areas) -> areas.any { inside(it, longitude, latitude) } }?.key

    /** Whether the point lies inside [ring]: a ray cast eastward crosses its edges an odd number of times. */
    private fun inside(ring: List<List<Double>>, x: Double, y: Double): Boolean {
        var crossings = 0
        for (i in ring.indices) {
            val (x1, y1) = ring[i]
            val (x2, y2) = ring[(i + 1) % ring.size]
            if ((y1 > y) != (y2 > y) && x < x1 + (y - y1) * (x2 - x1) / (y2 - y1)) crossings++
        }
        return crossings % 2 == 1
    }
}

/**
 * What zones' times are called at each of their offsets, for the zones whose names are in common
 * use: New York reads "EST" in winter and "EDT" in summer.
 */
val timeDesignations: Map<TimeZone, Map<UtcOffset, String>> by lazy {
    fun zone(id: String, vararg names: Pair<String, String>): Pair<TimeZone, Map<UtcOffset, String>> =
        TimeZone.of(id) to names.associate { (offset, name) -> UtcOffset.parse(offset) to name }
    mapOf(
        zone("Europe/London", "Z" to "GMT", "+01:00" to "BST"),
        zone("Europe/Dublin", "Z" to "GMT", "+01:00" to "IST"),
        zone("Europe/Lisbon", "Z" to "WET", "+01:00" to "WEST"),
        zone("Europe/Paris", "+01:00" to "CET", "+02:00" to "CEST"),
        zone("Europe/Berlin", "+01:00" to "CET", "+02:00" to "CEST"),
        zone("Europe/Madrid", "+01:00" to "CET", "+02:00" to "CEST"),
        zone("Europe/Rome", "+01:00" to "CET", "+02:00" to "CEST"),
        zone("Europe/Amsterdam", "+01:00" to "CET", "+02:00" to "CEST"),
        zone("Europe/Athens", "+02:00" to "EET", "+03:00" to "EEST"),
        zone("America/New_York", "-05:00" to "EST", "-04:00" to "EDT"),
        zone("America/Toronto", "-05:00" to "EST", "-04:00" to "EDT"),
        zone("America/Chicago", "-06:00" to "CST", "-05:00" to "CDT"),
        zone("America/Denver", "-07:00" to "MST", "-06:00" to "MDT"),
        zone("America/Phoenix", "-07:00" to "MST"),
        zone("America/Los_Angeles", "-08:00" to "PST", "-07:00" to "PDT"),
        zone("America/Anchorage", "-09:00" to "AKST", "-08:00" to "AKDT"),
        zone("Pacific/Honolulu", "-10:00" to "HST"),
        zone("Asia/Tokyo", "+09:00" to "JST"),
        zone("Asia/Kolkata", "+05:30" to "IST"),
        zone("Australia/Sydney", "+10:00" to "AEST", "+11:00" to "AEDT"),
        zone("Australia/Melbourne", "+10:00" to "AEST", "+11:00" to "AEDT"),
        zone("Australia/Brisbane", "+10:00" to "AEST"),
        zone("Australia/Adelaide", "+09:30" to "ACST", "+10:30" to "ACDT"),
        zone("Australia/Perth", "+08:00" to "AWST"),
        zone("Pacific/Auckland", "+12:00" to "NZST", "+13:00" to "NZDT"),
    )
}
