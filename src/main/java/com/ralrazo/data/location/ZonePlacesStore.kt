package com.ralrazo.data.location

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ralrazo.data.EventRepository

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Remembers a place for each event timezone, loaded from and saved to the
 * repository when one is given. Repository failures are ignored.
 */
@Stable
class ZonePlacesStore(private val repository: EventRepository?) {

    var places: List<ZonePlace> by mutableStateOf(
        runCatching { repository?.zonePlaces }.getOrNull().orEmpty()
    )
        private set

    /** The remembered place for [zoneId], or null. */
    fun placeFor(zoneId: String): Location? =
        places.firstOrNull { it.zoneId == zoneId }?.location

    /**
     * Moves the place to the front, newest first. The stored copy has its
     * sixth and seventh fields cleared.
     */
    fun remember(zoneId: String, location: Location) {
        // Arguments are positional, so this follows Location's constructor order; reordering its
        // fields changes which ones get cleared.
        val stored = location.copy(
            location.component1(),
            location.component2(),
            location.component3(),
            location.component4(),
            location.component5(),
            null,
            null,
            location.component8()
        )
        // Any older entry for this zone is dropped, so each zone appears once; with eight stored,
        // a new zone evicts the last.
        val updated = (listOf(ZonePlace(zoneId, stored)) +
            places.filterNot { it.zoneId == zoneId })
            .take(MaxPlaces)
        places = updated
        // Runs after the state update, so a failed save still keeps the new list in memory.
        runCatching { repository?.saveZonePlaces(updated) }
    }

    companion object {
        const val MaxPlaces = 8

        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        fun encode(places: List<ZonePlace>): String =
            json.encodeToString(ListSerializer(ZonePlace.serializer()), places)

        /**
         * Null or malformed input yields an empty list rather than throwing.
         */
        fun decode(raw: String?): List<ZonePlace> = raw
            ?.let { runCatching { json.decodeFromString(ListSerializer(ZonePlace.serializer()), it) }.getOrNull() }
            .orEmpty()
    }
}
