package com.ralrazo.ui.new_event

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import com.ralrazo.models.units.Month
import com.ralrazo.ui.components.date_range.DatePart
import com.ralrazo.ui.components.date_range.DatePartTyping
import com.ralrazo.ui.components.date_range.PartEntry
import com.ralrazo.ui.components.date_range.PartKeyResult
import com.ralrazo.ui.components.date_range.RangeEnd
import com.ralrazo.ui.components.date_range.RangeProblem
import com.ralrazo.ui.components.date_range.RangeSelection
import kotlinx.datetime.LocalDate

/**
 * State of the span date picker: the open selection (null while closed), the month it shows, which
 * end is being typed into if any, the part entry for typed digits, and the calendar pair's bounds.
 *
 * Each gesture is a single method, so the composable renders the state and forwards each gesture in
 * one call.
 */
@Stable
class SpanPickerState {
    var selection by mutableStateOf<RangeSelection?>(null)
        private set

    /**
     * Placeholder month, shown only until open sets the month of the targeted end.
     */
    var viewMonth by mutableStateOf(Month(month = 1, year = 2026))

    var typing by mutableStateOf<RangeEnd?>(null)
        private set

    internal var entry by mutableStateOf(PartEntry(DatePart.Day))
        private set

    /** The calendar pair's on-screen bounds, null until they have been recorded. */
    internal var pairBounds: Rect? = null

    val isOpen: Boolean
        get() = selection != null

    /**
     * Opens aimed at [target]. The month follows the targeted end. Nothing is typed yet, and any
     * recorded pair bounds are kept.
     */
    fun open(start: LocalDate, end: LocalDate, target: RangeEnd) {
        // The selection is created before the month is set, so isOpen is already true when
        // viewMonth changes.
        selection = RangeSelection.opening(start, end, target)
        showMonthOf(if (target == RangeEnd.Start) start else end)
        typing = null
    }

    /** Retargets the picking at [which] and shows the month of its date, if it has one. */
    fun aim(which: RangeEnd) {
        val selection = selection ?: return

        this.selection = selection.aimAt(which)
        // The date is read from the selection as it was before retargeting; with no date there,
        // the month is left unchanged.
        selection.dateFor(which)?.let(::showMonthOf)
        typing = null
    }

    /**
     * A tap on a date box. A box that isn't the current target gets aimed at, showing its month. A tap
     * on the targeted box starts typing into it, at [part] or at the day if no part was tapped.
     */
    fun tapBox(which: RangeEnd, part: DatePart?) {
        val selection = selection ?: return

        if (selection.target != which) {
            this.selection = selection.aimAt(which)
            selection.dateFor(which)?.let(::showMonthOf)
            typing = null

            return
        }

        // Tapping the targeted box again restarts the entry, so any digits typed so far are
        // dropped.
        typing = which
        entry = PartEntry(part ?: DatePart.Day)
    }

    /** A tap on the calendar - picks [date], shows its month and stops typing. */
    fun pick(date: LocalDate) {
        val selection = selection
        // When closed the selection stays null, yet the month below still follows the picked date.
        this.selection = selection?.pick(date)

        showMonthOf(date)
        typing = null
    }

    /** Clears the selection's dates and stops typing. */
    fun clear() {
        val selection = selection
        this.selection = selection?.clear()

        typing = null
    }

    /** Stops typing without changing the selection. */
    fun stopTyping() {
        typing = null
    }

    fun close() {
        // The month, the entry and the pair bounds are left as they were; open resets the month
        // and the typing.
        selection = null
        typing = null
    }

    /**
     * One typed digit, aimed at the end being typed into. [today] is only the base when neither that
     * end nor the start has a date yet.
     */
    fun type(digit: Char, today: LocalDate, order: List<DatePart>) {
        val end = typing ?: return
        val selection = selection ?: return
        // A typed end falls back to the start's date before today, so an empty end is typed
        // relative to the start.
        val base = selection.dateFor(end) ?: selection.start ?: today

        when (val outcome = DatePartTyping.type(entry, digit, base, order)) {
            is PartKeyResult.Pending -> this.entry = outcome.entry
            is PartKeyResult.Refused -> {
                entry = outcome.entry
                // The refused entry is kept and the problem is recorded, without changing any date
                // or the month.
                this.selection = selection.refused(RangeProblem.NoSuchDate)
            }

            is PartKeyResult.Done -> {
                val updated = selection.typed(end, outcome.date)
                this.selection = updated
                // A problem leaves the month on its last valid view.
                if (updated.problem == null) showMonthOf(outcome.date)

                // On a problem the typed digits are dropped and the entry stays on its part.
                entry = if (updated.problem == null) outcome.next else entry.copy(digits = "")
            }
        }
    }

    /** Steps the entry back while typing. */
    fun backspace(order: List<DatePart>) {
        // Backspace outside typing is ignored so the entry isn't changed.
        if (typing == null) return

        entry = DatePartTyping.backspace(entry, order)
    }

    private fun showMonthOf(date: LocalDate) {
        viewMonth = Month(date.monthNumber, date.year)
    }

}
