package com.ralrazo.ics

import com.example.cal.ics.IcsEvent
import com.example.cal.ics.RecurrenceExport

/**
 * One event ready to be written to an `.ics`, together with how its recurrence is exported.
 */
data class IcsExport(
    val event: IcsEvent,
    val recurrence: RecurrenceExport,
)
