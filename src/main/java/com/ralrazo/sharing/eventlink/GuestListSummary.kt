package com.ralrazo.sharing.eventlink

/**
 * These counts feed the summary line above the guest table.
 */
data class GuestListSummary(
    val invited: Int,
    /** Plus-one places, named or not. */
    val places: Int,
    /** The plus-one places that have a name. */
    val namedPlaces: Int,
    val going: Int,
    val tickets: Int,
    /** Going replies that came through the Link For Anyone. */
    val anyoneGoing: Int
)
