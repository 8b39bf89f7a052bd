package com.ralrazo.data.location

/**
 * A place with a location, and what it was used for.
 */
data class KnownPlace(
    val location: Location,
    /** What it was used for. */
    val usedFor: String,
) {
    /** The venue, without its address - what a prompt names. */
    val name get() = location.displayText.substringBefore(", ")

    /**
     * Everything BUT the venue — the rest of its address, and what it was used for.
     */
    val context: String
        get() = listOf(
            location.displayText.substringAfter(", ", ""),
            usedFor,
        ).filter { it.isNotBlank() }.joinToString(" · ")
}
