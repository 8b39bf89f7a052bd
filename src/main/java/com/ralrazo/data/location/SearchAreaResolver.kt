package com.ralrazo.data.location

import com.ralrazo.location.GeoLocation

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The anchor for Discovery's "this area" resolution.
 *
 * Priority: the area the user chose; then the home the user set; then, while home is not yet
 * learned, the home point labelled by its country; then the user's named home, reused when it
 * is near enough to the learned home; otherwise the learned home labelled as the usual places.
 */
object SearchAreaResolver {

    /**
     * @param chosen    the place the user picked in "search this area…"
     * @param home      the auto-detected home centroid
     * @param namedHome the place the user named at home, if any
     * @param setHome   the home place the user set, if any
     */
    fun resolve(
        chosen: SearchArea?,
        home: HomeArea,
        namedHome: SearchArea?,
        setHome: SavedPlace? = null,
    ): ResolvedArea {
        // An explicitly chosen area takes priority over everything.
        if (chosen != null) return ResolvedArea(chosen.point, AreaLabel.Near(chosen.name), false)
        // A home the user set comes next; no detection needed.
        setHome?.location?.geo?.let {
            // A set home without a location or geo falls through to the checks below.
            return ResolvedArea(it, AreaLabel.Near(setHome.name), false)
        }

        // Cold start: the home centroid is not learned yet.
        if (!home.learned) {
            // Until home is learned, namedHome is ignored even when given.
            return ResolvedArea(home.point, coldStartLabel(home.countryCode), false)
        }

        val named = namedHome?.takeIf {
            // Strictly closer: a named home exactly 15 km away is not reused.
            SearchAreaResolver.distanceKm(it.point, home.point) < NAME_REUSE_KM
        }
        if (named != null) return ResolvedArea(home.point, AreaLabel.Near(named.name), false)

        // Only this last fallback passes true as the final argument.
        return ResolvedArea(home.point, AreaLabel.UsualPlaces, true)
    }

    /** Cold start: label by the home country when it is known, otherwise by the usual places. */
    private fun coldStartLabel(countryCode: String?): AreaLabel {
        // A null code, or one countryName returns null for, falls back to UsualPlaces.
        val country = countryCode?.let { HomeRegion.countryName(it) }
        return if (country != null) AreaLabel.In(country) else AreaLabel.UsualPlaces
    }

    /** A named home is reused only when it lies closer than this to the learned home point. */
    const val NAME_REUSE_KM = 15.0

    /**
     * Mean Earth radius; distances scale linearly with it.
     */
    private const val EARTH_RADIUS_KM = 6371.0

    /** Great-circle (haversine) distance in kilometres. */
    fun distanceKm(a: GeoLocation, b: GeoLocation): Double {
        val dLat = radians(b.latitude - a.latitude)
        val dLon = radians(b.longitude - a.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(radians(a.latitude)) * cos(radians(b.latitude)) * sin(dLon / 2) * sin(dLon / 2)
        // Example: points one degree of latitude apart give about 6371 × π/180 ≈ 111.2 km.
        return EARTH_RADIUS_KM * 2 * asin(sqrt(h))
    }

    private fun radians(degrees: Double) = degrees * PI / 180.0
}
