package com.ralrazo.ui.new_event

import kotlinx.datetime.LocalTime

/**
 * The time at a place other than the one the planner is in.
 *
 * @property time the wall-clock time at [place]
 * @property place the place the time belongs to
 * @property dayDifference how many days the date at [place] differs
 */
data class OtherClock(
    val time: LocalTime,
    val place: String,
    val dayDifference: Int,
)
