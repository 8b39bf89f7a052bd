package com.ralrazo.ics

import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.StoredTiming

import kotlinx.datetime.LocalDate

/**
 * What a saved calendar item is: its [kind], the end date of its span if it has
 * one, and its [timing].
 */
data class CalendarItemShape(val kind: CalendarItemKind, val spanEndDate: LocalDate?, val timing: StoredTiming)
