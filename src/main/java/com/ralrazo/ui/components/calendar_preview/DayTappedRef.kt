/*
 * Wraps the shared selected-dates state in a function object, so each tapped date is forwarded to
 * onDayTapped together with that same state.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.MutableState
import kotlinx.datetime.LocalDate

private class DayTappedRef(
    private val userSelectedDates: MutableState<Set<LocalDate>>
) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) {
        onDayTapped(
            userSelectedDates = userSelectedDates,
            date = date
        )
    }
}
