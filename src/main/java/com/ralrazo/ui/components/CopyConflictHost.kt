package com.ralrazo.ui.components

import com.ralrazo.data.ConflictChoice
import com.ralrazo.data.CopyConflict
import com.ralrazo.data.EventCopy
import com.ralrazo.ics.SourceFields

import kotlinx.datetime.LocalDate

/**
 * Callbacks the copy-conflict dialog uses to list, describe and resolve the conflicts of an event.
 */
class CopyConflictHost(
    val conflictsFor: (eventId: String) -> List<CopyConflict>,
    val calendarLabel: (EventCopy) -> String,
    val canPutBack: (CopyConflict, SourceFields) -> Boolean,
    val resolve: (CopyConflict, ConflictChoice) -> Unit,
    /** Describes a rule as of the given date; empty by default. */
    val describeRule: (ruleId: String, overriding: LocalDate) -> String = { _, _ -> "" },
    /** A position for the given event, or null by default. */
    val position: (eventId: String) -> String? = { null },
    /** Called when the user chooses to decide later; does nothing by default. */
    val decideLater: () -> Unit = {},
)
