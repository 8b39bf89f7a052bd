/*
 * Renders the recurrence section for a form starting 31 May 2026.
 */
package com.ralrazo.ui.new_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.datetime.LocalDate

@Composable
private fun RecurrenceSectionPreview() {
    RecurrenceSection(
        state = NewEventFormState(startDate = LocalDate(2026, 5, 31)),
        onStateChange = remember { {} },
        onSubmitRecurrence = remember { {} },
    )
}
