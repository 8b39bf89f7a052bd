package com.ralrazo.categories

/** A day-off tag for a place: the [name] it is shown under and the [otherNames] it also goes by. */
data class DayOffTag(val name: String, val otherNames: List<String>)
