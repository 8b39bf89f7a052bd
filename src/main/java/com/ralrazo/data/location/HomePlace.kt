package com.ralrazo.data.location

import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data.EventRepository
import com.ralrazo.location.GeoLocation
import com.example.cal.GeoPoint

/**
 * Bridges the home place saved in [EventRepository] to [CoreRuleOccurrenceExpander].
 */
object HomePlace {

    /**
     * Home is read from the repository once and kept, until [changed] or the next [install].
     */
    private var known: GeoPoint? = null
    private var read = false

    fun install(repository: EventRepository) {
        // The next call of the lambda reads the repository again.
        read = false
        CoreRuleOccurrenceExpander.setHomePlace {
            if (!read) {
                // A failed read counts as no home and is not retried until changed or install.
                known = runCatching { repository.savedPlaces }
                    .getOrDefault(emptyList()).homeIn()
                read = true
            }
            known
        }
    }

    /** The saved places changed - so home is taken from them again. */
    fun changed(places: List<SavedPlace>) {
        known = places.homeIn()
        // Set so the lambda keeps these places instead of reading the repository.
        read = true
    }

    private fun List<SavedPlace>.homeIn(): GeoPoint? =
        firstOrNull { it.id == "home" }
            ?.location?.geo
            ?.let { GeoPoint(it.latitude, it.longitude) }
}
