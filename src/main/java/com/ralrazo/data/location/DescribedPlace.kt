package com.ralrazo.data.location

import com.ralrazo.location.GeoLocation

/**
 * Gives a place we only have a NAME for its coordinates.
 *
 * A saved place with that name wins, then a known place whose label matches it, then a search.
 * When the search answers with several places and none of them is the name itself, the name
 * stays a name.
 */
object DescribedPlace {

    suspend fun resolve(
        location: Location,
        saved: List<SavedPlace>,
        known: List<KnownPlace>,
        bias: GeoLocation?,
        search: suspend (String, GeoLocation?) -> PhotonSearchResult,
    ): Location {
        // Text that already has coordinates needs no lookup.
        if (location.hasCoordinates) return location
        val name = location.displayText.trim()
        // One character is too little to look up, so empty or single-letter text stays a name.
        if (name.length < LocationConfig.MIN_QUERY_LENGTH) return location
        val wanted = name.lowercase()

        // A saved place whose name is this text.
        saved.firstOrNull { it.name.trim().lowercase() == wanted }
            ?.let { return it.location }

        // A known place with coordinates whose label matches EXACTLY, or only up to a city or
        // region appended after a comma. Substring matching would let "Muen" answer for
        // "München", which is precisely the kind of guess this refuses to make.
        known.firstOrNull { it.location.hasCoordinates && labelMatches(it.location.displayText, wanted) }
            ?.let { return it.location }

        // A thrown error or any result other than Success leaves the place as a bare name.
        val answer = runCatching { search(name, bias) }.getOrNull() as? PhotonSearchResult.Success
            ?: return location
        val first = answer.suggestions.firstOrNull() ?: return location

        // One answer is a match. Several are still taken when the first one IS the name.
        val unambiguous = answer.suggestions.size == 1 || first.name.bare() == name.bare()
        // Room and floor carry over. "The Louvre" accepts a first answer named "Louvre!", since
        // both become "louvre".
        return if (unambiguous) first.toLocation(location.room, location.floor) else location
    }

    /**
     * Whether a known place's label is this name — whole, or carrying its city or region after a
     * comma.
     */
    private fun labelMatches(label: String, wanted: String): Boolean {
        val l = label.trim().lowercase()
        // Wanted "cafe" matches "Cafe, Berlin" but not "Cafe Roma".
        return l == wanted || l.startsWith("$wanted,")
    }

    /** Letters, numbers, and single spaces only, without a leading "the ". */
    private fun String.bare(): String =
        lowercase()
            .replace(Regex("[^\\p{L}\\p{N} ]"), " ")
            .trim()
            .removePrefix("the ")
            .replace(Regex("\\s+"), " ")
}
