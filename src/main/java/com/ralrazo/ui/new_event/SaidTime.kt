package com.ralrazo.ui.new_event

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

// A time the user said, possibly in another zone. A date given with the
// time wins over the date on the field.
data class SaidTime(
    val time: LocalTime,
    val endTime: LocalTime? = null,
    val date: LocalDate? = null,
    val zone: String? = null,
    val zoneSaid: String,
    val applied: Boolean = false,
) {
    val awaitsDate get() = zone != null && date == null && !applied

    /**
     * "America/New_York" shows as "New York"; with no zone, the words the user said.
     */
    val zoneName get() = zone?.substringAfterLast('/')?.replace('_', ' ') ?: zoneSaid

    /**
     * The field's date stands in when none was said.
     */
    fun readyToApply(onDate: LocalDate?) = zone != null && !applied && (date ?: onDate) != null
}
