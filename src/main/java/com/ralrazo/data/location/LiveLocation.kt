package com.ralrazo.data.location

import com.ralrazo.data.EventRepository
import com.example.cal.GeoPoint
import kotlinx.datetime.LocalDate
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Follows where you actually are, when the user has switched following on.
 *
 * The latest reported place is kept in [Whereabouts] and stored in the repository; a report
 * on the same day within [MOVE_KM] of the last one is ignored.
 */
object LiveLocation {

    /** Whether the app is currently following you around. */
    var following = false
        /**
         * Only install and setFollowing change this flag.
         */
        private set

    /** Restores the following flag and, when following, the last stored live place. */
    fun install(repository: EventRepository) {
        // A failed read counts as not following.
        following = runCatching { repository.followsLocation }.getOrDefault(false)
        // A stored live place is restored only while following; otherwise it is not read at all.
        Whereabouts.live = if (following) runCatching { repository.livePlace }.getOrNull()
        else null
    }

    /**
     * Switches following on or off immediately. Switching it off forgets the live place at
     * once.
     */
    fun setFollowing(repository: EventRepository, on: Boolean) {
        following = on
        // Kept in the repository so that install can restore it.
        repository.followsLocation = on
        if (!on) {
            // Read before clearing, so alerts are replanned only when a place was actually
            // dropped.
            val had = Whereabouts.live != null
            repository.saveLivePlace(null)
            Whereabouts.live = null
            // Alerts were planned against the forgotten place, so plan them again.
            if (had) repository.rearmAlerts()
        }
    }

    /**
     * Records [place] as seen [today] and says whether the alerts were replanned. Nothing is
     * recorded when not following, or when the last place was seen today and lies within
     * [MOVE_KM] of this one.
     */
    fun seen(
        repository: EventRepository,
        place: GeoPoint,
        today: LocalDate,
    ): Boolean {
        if (!following) return false
        val last = Whereabouts.live
        // A report on a new day is always recorded, even from the same spot. Only same-day reports
        // under MOVE_KM are ignored.
        if (last != null && last.seen == today && kilometres(last.place, place) < MOVE_KM) return false
        val now = LivePlace(place = place, seen = today)
        repository.saveLivePlace(now)
        Whereabouts.live = now
        // Replan only after the new place has been stored.
        repository.rearmAlerts()
        return true
    }

    /** Same-day moves shorter than this many kilometres are not recorded. */
    const val MOVE_KM = 25.0

    /**
     * Mean Earth radius. With it, one degree of latitude is about 111.2 km.
     */
    private const val EARTH_RADIUS_KM = 6371.0

    /** Great-circle distance between two points, in kilometres. */
    internal fun kilometres(a: GeoPoint, b: GeoPoint): Double {
        // Haversine formula. Points one degree of latitude apart give about 111.2 km.
        val dLat = (b.latitude - a.latitude).radians()
        val dLon = (b.longitude - a.longitude).radians()
        val h = sin(dLat / 2).pow(2) +
            cos(a.latitude.radians()) * cos(b.latitude.radians()) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_KM * asin(sqrt(h))
    }

    /**
     * Degrees to radians: 180 gives PI.
     */
    private fun Double.radians(): Double = this * PI / 180.0
}
