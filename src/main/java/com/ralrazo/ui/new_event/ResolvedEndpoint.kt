package com.ralrazo.ui.new_event

import com.ralrazo.models.DateTimeAnchor
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

// A start or end worked out to a concrete date and time, with the number
// of days it lies past its anchor.
internal data class ResolvedEndpoint(
    val date: LocalDate,
    val time: LocalTime,
    val daysOffset: Int,
    val anchor: DateTimeAnchor,
)
