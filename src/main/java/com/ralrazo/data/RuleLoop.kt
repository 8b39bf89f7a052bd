package com.ralrazo.data

import com.ralrazo.models.EventSeries
import com.example.cal.SelectorRef

/**
 * One step of a [RuleLoop]: [series] has the rule [clause], whose selector [via] reaches the
 * series of the next link (the last link reaching the first).
 */
data class LoopLink(
    val series: EventSeries,
    val clause: String,
    val via: SelectorRef,
)

/**
 * Rules that need each other's days in a circle: each link's clause names the next link's
 * series, and the last names the first. A single link is a rule that uses its own series.
 */
data class RuleLoop(val links: List<LoopLink>) {
    /** The series the loop was found from: the one being saved or looked at. */
    val first: EventSeries get() = links.first().series
}

/**
 * A clause of [series]' rule whose selector [via] reaches no event of your own, only [theirs]:
 * events on other people's calendars, which rules do not read.
 */
data class UnseenReference(
    val series: EventSeries,
    val clause: String,
    val via: SelectorRef,
    val theirs: List<EventSeries>,
)
