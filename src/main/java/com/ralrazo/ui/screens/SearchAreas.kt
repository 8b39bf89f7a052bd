package com.ralrazo.ui.screens

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.HomeArea
import com.ralrazo.data.location.HomeRegion
import com.ralrazo.data.location.PhotonClient
import com.ralrazo.data.location.ResolvedArea
import com.ralrazo.data.location.SavedPlacesStore
import com.ralrazo.data.location.SearchArea
import com.ralrazo.data.location.SearchAreaResolver

/**
 * Holds the chosen search area and the named home area as snapshot state, and resolves them
 * together with the home area and the saved home place.
 *
 * Persisted values are read defensively: a value that cannot be read is treated as absent, and
 * writes are best effort.
 */
@Stable
class SearchAreas(
    private val repository: EventRepository?,
    private val saved: SavedPlacesStore,
) {
    /**
     * Read once here and never reassigned. A missing repository, a null value or a failed read all
     * fall back to the cold-start region and country.
     */
    private val home: HomeArea =
        stored { repository?.homeArea }
            ?: HomeArea(HomeRegion.coldStart(), false, HomeRegion.coldStartCountry())

    var chosen: SearchArea? by mutableStateOf(stored { repository?.chosenSearchArea })
        private set

    private var namedHome: SearchArea? by mutableStateOf(stored { repository?.namedHomeArea })

    /**
     * Recomputed on every read. Reading chosen and namedHome here lets Compose track them.
     */
    val resolved: ResolvedArea
        get() = SearchAreaResolver.resolve(chosen, home, namedHome, saved.home)

    /** Sets the chosen area and persists it. */
    fun choose(area: SearchArea?) {
        // The state is set before persisting, so it changes even when the save throws.
        chosen = area
        try {
            repository?.saveChosenSearchArea(area)
        } catch (_: Throwable) {
            // Best effort; the in memory value is right for this session either way.
        }
    }

    /**
     * Names the home point with the town it lies in, when the resolved area needs naming, and
     * persists the named area.
     */
    suspend fun nameHome(client: PhotonClient, lang: String) {
        // Skips the network call when no naming is needed.
        if (!resolved.needsNaming) return
        val point = home.point
        // With no town, namedHome stays as it was and nothing is persisted.
        val town = client.townAt(point, lang) ?: return
        val named = SearchArea(town, home.point.latitude, home.point.longitude)
        namedHome = named
        try {
            repository?.saveNamedHomeArea(named)
        } catch (_: Throwable) {
            // Best effort; the in memory value is right for this session either way.
        }
    }

    /**
     * Any Throwable becomes null, so a failed read looks the same as an absent value.
     */
    private fun <T> stored(read: () -> T?): T? =
        try {
            read()
        } catch (_: Throwable) {
            null
        }
}
