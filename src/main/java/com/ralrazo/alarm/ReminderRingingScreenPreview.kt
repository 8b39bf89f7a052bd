package com.ralrazo.alarm

import androidx.compose.runtime.Composable

@Composable
private fun ReminderRingingScreenPreview() {
    // Sample reminder with a recurrence label and a next-schedule message, so both
    // optional-looking lines appear.
    ReminderRingingScreen(
        title = "Order Medication",
        categoryLabel = "Health",
        recurrenceLabel = "Repeats every 2 weeks",
        nextSchedulingMessage = "Marked complete. The next reminder is on schedule for Thu 30 Jul.",
        onDismiss = {},
        onComplete = {},
        progress = 0.2f,
    )
}
