package com.ralrazo.ui.components.inputs

import com.ralrazo.data.location.ZoneCountries
import kotlinx.datetime.TimeZone
import kotlin.time.Instant

/**
 * The directory of tzdb zones the pickers enumerate, built from the static [ZoneCountries]
 * table, which supplies each zone's country. Only zones that resolve at runtime are listed.
 */
object ZoneDirectory {

    /** The id→country table, built once from the static [ZoneCountries] table. */
    private val countries: Map<String, String> = ZoneCountries.toMap()

    /**
     * Every zone of [ZoneCountries] that resolves on the host, paired with its city and its
     * country, sorted by city. Each id is validated by instantiating its zone (an id the host
     * lacks throws on `TimeZone.of`); the list is built once, on first use.
     */
    val all: List<ZoneEntry> by lazy {
        // Zones the host lacks are dropped here, so the list can be shorter than the table. The
        // sort is stable, so zones sharing a city keep their table order.
        ZoneCountries
            .filter { (id, _) -> runCatching { TimeZone.of(id) }.isSuccess }
            .map { (id, country) -> ZoneEntry(id, zoneCity(id), country) }
            .sortedBy { it.city }
    }

    /**
     * The display entry for a zone [id]: the directory's entry when it lists the zone, otherwise
     * one built from the id's city and its country from the static table, if any.
     */
    fun entryFor(id: String): ZoneEntry =
        all.firstOrNull { it.id == id } ?: ZoneEntry(id = id, city = zoneCity(id), country = countries[id])

    /**
     * The country for a zone [id], or `null` when the zone has no entry in the static
     * [ZoneCountries] table.
     */
    fun countryOf(id: String): String? = countries[id]

    /**
     * Zones whose city, country, zone id, or abbreviation at [at] matches [query]
     * (case-insensitive), ranked: city prefix first; then country prefix or an exact
     * abbreviation; then a city or country substring; then a zone-id substring. Ties within a
     * rank sort by city. A blank query returns the whole directory.
     */
    fun search(query: String, at: Instant): List<ZoneEntry> {
        // Trimming lets surrounding spaces still match, and a whitespace-only query counts as
        // blank.
        val q = query.trim()
        if (q.isEmpty()) return all

        /** The [zoneDesignation] for [e] at [at], or `""` when the zone cannot be instantiated. */
        fun abbreviation(e: ZoneEntry): String =
            runCatching { zoneDesignation(TimeZone.of(e.id), at) }.getOrNull() ?: ""

        return all
            .mapNotNull { e ->
                val rank = when {
                    // Cheap text matches first; the abbreviation instantiates the zone, so it is
                    // only tried when the prefixes miss.
                    e.city.startsWith(q, ignoreCase = true) -> 0
                    e.country?.startsWith(q, ignoreCase = true) == true -> 1
                    // A zone that cannot be instantiated yields an empty abbreviation, which never
                    // equals q because q is non-empty here.
                    abbreviation(e).equals(q, ignoreCase = true) -> 1
                    e.city.contains(q, ignoreCase = true) -> 2
                    e.country?.contains(q, ignoreCase = true) == true -> 2
                    // Underscores read as spaces so the id matches the way cities are shown, e.g.
                    // "new york" finds America/New_York; this rank mostly catches region parts
                    // such as "America".
                    e.id.replace('_', ' ').contains(q, ignoreCase = true) -> 3
                    else -> null
                }
                // Entries that match no rule are dropped, so an unmatched query returns an empty
                // list.
                rank?.let { it to e }
            }
            .sortedWith(compareBy({ it.first }, { it.second.city }))
            .map { it.second }
    }
}
