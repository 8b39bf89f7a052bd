/*
 * Shows a Material 3 date picker inside a themed help dialog. The incoming LocalDate is turned
 * into UTC-midnight epoch milliseconds to seed the picker state. On Confirm, the state's selection
 * is turned back into a LocalDate and passed to onDateSelected. Cancel, and Confirm with nothing
 * selected, both call onDismissRequest.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.material3.DatePicker
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ralrazo.ui.adaptive.TextButton
import kotlinx.datetime.LocalDate

/**
 * 24 × 60 × 60 × 1000, used in both directions so whole-day values convert exactly.
 */
private const val MILLIS_PER_DAY = 86_400_000L

/**
 * A reusable date picker dialog that matches the app's MD3 theme.
 * Uses the adaptive TextButton for Confirm/Dismiss actions.
 */
@Composable
fun EventDatePickerDialog(
    initialDate: LocalDate,
    onDismissRequest: () -> Unit,
    onDateSelected: (LocalDate) -> Unit
) {
    // Convert LocalDate to milliseconds since epoch at midnight UTC
    val initialMillis = remember(initialDate) {
        // Example: 1970-01-03 is epoch day 2, which gives 172,800,000 ms; keyed on initialDate, so
        // it is recomputed only when the date changes.
        initialDate.toEpochDays() * MILLIS_PER_DAY
    }

    // initialMillis sets the starting selection when this state is created.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialMillis
    )

    CalendarPickerTheme {
        HelpDatePickerDialog(
            onDismissRequest = onDismissRequest,
            screenTopic = "screen.date-dialog",
            confirmButton = {
                TextButton(
                    onClick = {
                        val selectedMillis = state.selectedDateMillis
                        if (selectedMillis != null) {
                            // The picker reports the selection as UTC midnight in milliseconds
                            val selectedLocalDate = LocalDate.fromEpochDays((selectedMillis / MILLIS_PER_DAY).toInt())
                            onDateSelected(selectedLocalDate)
                        } else {
                            // With no date selected, Confirm closes the dialog just as Cancel
                            // does.
                            onDismissRequest()
                        }
                    }
                ) {
                    Text("Confirm")
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissRequest) {
                    Text("Cancel")
                }
            }
        ) {
            DatePicker(
                state = state
            )
        }
    }
}
