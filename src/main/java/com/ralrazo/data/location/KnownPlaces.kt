package com.ralrazo.data.location

/**
 * The places you have created events at before, offered again as you type.
 *
 * It is the locations already in the diary, but only those that actually ARE somewhere: a
 * line kept as a note ("Coffee chat") is a `Location` with nothing to put on the map, so it
 * is left out.
 */
object KnownPlaces {
    /**
     * Separators between words: whitespace, commas, middle dots, hyphens and slashes. A run of
     * several counts as one break, so "Café · Main" has a single break before "main".
     */
    private val WORD_BREAK = Regex("[\\s,·\\-/]+")

    /** How many places the suggestion row may offer at once. */
    const val MAX_MATCHES: Int = 3

    /**
     * One place per stored location, in the order of [uses]. Two events at the same place
     * collapse into one: by OSM id when there is one, otherwise by the label, ignoring case.
     * Locations without coordinates, or with an unknown layer name, are kept as
     * [LocationLayer.OTHER] or dropped respectively: only those with coordinates remain.
     */
    fun collect(uses: List<LocationUse>): List<KnownPlace> =
        uses
            .mapNotNull { use ->
                Location(
                    name = use.displayText,
                    latitude = use.lat,
                    longitude = use.lon,
                    layer = runCatching { LocationLayer.valueOf(use.layer) }
                        .getOrDefault(LocationLayer.OTHER),
                    osmId = use.osmId,
                ).takeIf { it.hasCoordinates }?.let { KnownPlace(it, use.eventTitle) }
            }
            .distinctBy { it.location.osmId?.toString() ?: it.location.displayText.lowercase() }

    /**
     * The known places a query matches, in the given order, at most [limit]: matched by the
     * label itself or by the title of the event held there.
     *
     * A place matches when a word of its label or title BEGINS with the trimmed query,
     * ignoring case. Queries shorter than two characters match nothing.
     */
    fun matching(query: String, places: List<KnownPlace>, limit: Int = MAX_MATCHES): List<KnownPlace> {
        // Trimmed and lowercased once here, because hasWordStarting lowercases only the text and
        // expects the prefix to be lowercase already.
        val typed = query.trim().lowercase()
        // Fewer than two characters after trimming, such as "a" or "  b ", returns nothing, not
        // every place.
        if (typed.length < LocationConfig.MIN_QUERY_LENGTH) return emptyList()
        return places
            .filter { hasWordStarting(it.location.displayText, typed) || hasWordStarting(it.usedFor, typed) }
            .take(limit)
    }

    /**
     * Whether a word of [text] begins with [prefix], ignoring case; words are separated by
     * whitespace, commas, middle dots, hyphens or slashes.
     */
    internal fun hasWordStarting(text: String, prefix: String): Boolean {
        // Only the text is folded here. A prefix with capitals never matches.
        val folded = text.lowercase()
        // The first word has no break before it, so it is checked on its own.
        if (folded.startsWith(prefix)) return true
        // Each word begins just after a break. For "st. john's - hall" and "ha", the break " - "
        // ends at index 12, and index 13 starts "hall". A break at the very end gives the text's
        // length, where no prefix fits.
        return WORD_BREAK.findAll(folded)
            .any { folded.startsWith(prefix, it.range.last + 1) }
    }
}
