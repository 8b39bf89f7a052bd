package com.ralrazo.ics

import com.example.cal.ics.IcsEvent

/** Shorter UIDs first, then UIDs in natural order. */
private val UID_ORDER: Comparator<IcsEvent> =
    compareBy<IcsEvent> { it.uid.length }.thenBy { it.uid }

/**
 * The events sorted by UID, so the same set of events always comes out in the same order.
 */
fun inStableOrder(events: List<IcsEvent>): List<IcsEvent> = events.sortedWith(UID_ORDER)
