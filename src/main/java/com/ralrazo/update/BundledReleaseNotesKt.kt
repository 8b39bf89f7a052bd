package com.ralrazo.update

/**
 * What this build's release contains.
 */
val BUNDLED_RELEASE_NOTES = listOf("## Week View", "", "- Pinch the week sideways to zoom the hours, from the whole day on one screen to a couple of hours across it. Calendite remembers your zoom for next time.", "- Events show more as they get room: the name first, then the times, the event's icon, where it is, and whether it repeats or has alerts.", "- Events scrolled off the side of the week now hold at the edge as tabs with their name and start time. Several off the same side share the edge, with any more counted on it.").joinToString("\n")
