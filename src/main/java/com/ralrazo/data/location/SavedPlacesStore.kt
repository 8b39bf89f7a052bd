package com.ralrazo.data.location

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.EventRepository
import com.ralrazo.helper.Uuid

/**
 * The saved-places address book: observable list plus the declined-prompt
 * memory. Constructed with a null repository it runs entirely in memory.
 *
 * Every mutation keeps the pinned Home mirror ([HomePlace]) in sync.
 */
@Stable
class SavedPlacesStore(private val repository: EventRepository?) {
    /**
     * A failed load starts the store empty instead of throwing.
     */
    var places by mutableStateOf(
        runCatching { repository?.savedPlaces }.getOrNull().orEmpty(),
    )
        private set

    /** Keys the user has already dismissed the save prompt for — never re-ask. */
    private var declined: Set<String> =
        runCatching { repository?.declinedSaveKeys }.getOrNull().orEmpty()

    /**
     * Only a repository-backed store publishes to HomePlace. The in-memory default leaves it
     * alone.
     */
    init {
        if (repository != null) HomePlace.changed(places)
    }

    fun find(location: Location): SavedPlace? = SavedPlaces.find(location, places)

    fun labelFor(location: Location): String? = SavedPlaces.labelFor(location, places)

    fun matching(query: String): List<SavedPlace> = SavedPlaces.matching(query, places)

    fun shouldOffer(location: Location): Boolean = SavedPlaces.shouldOffer(location, places, declined)

    fun save(name: String, location: Location): SavedPlace {
        val place = SavedPlace(
            id = Uuid.generate(),
            name = name.trim(),
            location = location.copy(room = null, floor = null),
        )
        // A fresh id always appends, so saving the same location twice keeps two records, and find
        // returns the earlier one.
        write(SavedPlaces.upsert(places, place))
        return place
    }

    val home: SavedPlace?
        get() = places.firstOrNull { it.id == SavedPlaces.HOME_ID }

    /** Pin [location] as Home: keeps the existing record's name when there is
     *  one, otherwise names it "Home". */
    fun setHome(location: Location) {
        // A renamed Home keeps its name when it is moved.
        val name = home?.name ?: SavedPlaces.HOME_NAME
        write(SavedPlaces.upsert(places, SavedPlace(SavedPlaces.HOME_ID, name, location.copy(room = null, floor = null))))
    }

    fun rename(id: String, name: String) {
        // An unknown id does nothing.
        val place = places.firstOrNull { it.id == id } ?: return
        write(SavedPlaces.upsert(places, place.copy(name = name.trim())))
    }

    fun delete(id: String) {
        write(places.filterNot { it.id == id })
    }

    fun decline(location: Location) {
        declined = declined + SavedPlaces.keyOf(location)
        runCatching { repository?.saveDeclinedSaveKeys(declined) }
    }

    private fun write(updated: List<SavedPlace>) {
        // State and mirror update first, and a failed save is neither rolled back nor reported.
        places = updated
        HomePlace.changed(updated)
        runCatching { repository?.saveSavedPlaces(updated) }
    }

}
