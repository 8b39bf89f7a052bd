package com.ralrazo.ui.components.date_range

import kotlinx.datetime.LocalDate

/**
 * What happened after a keypress advanced the entry.
 */
internal sealed interface PartKeyResult {
    /** A date was read off — [date] is the result, and [next] is where the entry carries on. */
    data class Done(val date: LocalDate, val next: PartEntry) : PartKeyResult

    /** Still not certain which date this is; keep [entry] for the next key. */
    data class Pending(val entry: PartEntry) : PartKeyResult

    /** Not a reachable date. [entry] keeps the last number keyed. */
    data class Refused(val entry: PartEntry) : PartKeyResult
}
