package com.ralrazo.data.location

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.math.roundToLong

/**
 * Pure rules for "save this place": identity keys, matching, offer decisions
 * and the persistence codecs.
 *
 * A location is identified by its OSM id when it has one; otherwise by
 * coordinates (~10 m grid) plus a normalised label.
 */
object SavedPlaces {

    /** Cap on autocomplete matches. */
    const val MAX_MATCHES = 3

    /**
     * A fixed id lets upsert replace the pinned Home record instead of adding another one.
     */
    const val HOME_ID = "home"

    const val HOME_NAME = "Home"

    /** Stable stored ref: the OSM node/way id when the place has one. */
    fun keyOf(location: Location): String = location.osmId?.let { "osm:$it" }
        ?: run {
            val geo = location.geo
            // Without coordinates the key is "-|label", so only the normalised label tells such
            // places apart.
            val coords = geo?.let { "${rounded(it.latitude)},${rounded(it.longitude)}" } ?: "-"
            "$coords|${location.displayText.trim().lowercase()}"
        }

    /** The saved record a location resolves to, or null if it was never saved. */
    fun find(location: Location, places: List<SavedPlace>): SavedPlace? {
        val key = keyOf(location)
        // Matches by key rather than id, so a place picked again from search resolves to its saved
        // record.
        return places.firstOrNull { keyOf(it.location) == key }
    }

    /** Offer the one-tap save prompt only for places with coordinates that
     *  are neither saved nor declined yet. */
    fun shouldOffer(location: Location, places: List<SavedPlace>, declined: Set<String>): Boolean =
        location.hasCoordinates &&
        find(location, places) == null &&
        keyOf(location) !in declined

    /**
     * Saved places named by the query. Matching is word-start, like the place
     * search. Name hits rank ahead of address-only hits, and each bucket
     * keeps save order. Queries under two characters show nothing.
     */
    fun matching(query: String, places: List<SavedPlace>, limit: Int = MAX_MATCHES): List<SavedPlace> {
        val q = query.trim().lowercase()
        // A single letter would match too many word starts to be useful.
        if (q.length < LocationConfig.MIN_QUERY_LENGTH) return emptyList()
        val named = places.filter { KnownPlaces.hasWordStarting(it.name, q) }
        val viaAddress = places.filter {
            // Name hits are left out here so that no place appears twice.
            it !in named && KnownPlaces.hasWordStarting(it.location.displayText, q)
        }
        return (named + viaAddress).take(limit)
    }

    /** "name · address" badge text for a chosen location, or null when it was
     *  never saved. */
    fun labelFor(location: Location, places: List<SavedPlace>): String? =
        find(location, places)?.let { "${it.name} · ${location.displayText}" }

    /** [place] replaces the same-id entry in place, preserving list order; an
     *  unknown id appends in save order. Used for both creates and edits. */
    fun upsert(places: List<SavedPlace>, place: SavedPlace): List<SavedPlace> =
        if (places.any { it.id == place.id }) places.map { if (it.id == place.id) place else it }
        else places + place

    // --- persistence codecs -------------------------------------------------

    private val json = Json {
        // Extra fields in stored JSON are skipped, so records written with more fields still load.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(places: List<SavedPlace>): String =
        json.encodeToString(ListSerializer(SavedPlace.serializer()), places)

    /**
     * A null or unparsable value loads as an empty list, with no error.
     */
    fun decode(raw: String?): List<SavedPlace> = raw
        ?.let { runCatching { json.decodeFromString(ListSerializer(SavedPlace.serializer()), it) }.getOrNull() }
        ?: emptyList()

    fun encodeKeys(keys: Set<String>): String = json.encodeToString(SetSerializer(String.serializer()), keys)

    /**
     * The same rule applies here: unreadable keys load as an empty set, so declined prompts can be
     * offered again.
     */
    fun decodeKeys(raw: String?): Set<String> = raw
        ?.let { runCatching { json.decodeFromString(SetSerializer(String.serializer()), it) }.getOrNull() }
        ?: emptySet()

    /**
     * One step of 1e-4 degrees is about 11 m of latitude, so 52.52437 becomes 525244 and nearby
     * picks of the same spot share a key.
     */
    private fun rounded(degrees: Double): Long = (degrees * 1e4).roundToLong()
}
