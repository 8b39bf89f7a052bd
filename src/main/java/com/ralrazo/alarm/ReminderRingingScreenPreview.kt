/*
 * Renders ReminderRingingScreen with sample reminder, schedule and completion text, passing defer
 * and complete callbacks that do nothing when tapped.
 */
package com.ralrazo.alarm

import androidx.compose.runtime.Composable

@Composable
private fun ReminderRingingScreenPreview() {
    ReminderRingingScreen(
        reminderTitle = "Order Medication",
        category = "Health",
        scheduleDescription = "Repeats every 2 weeks",
        completionMessage = "Marked complete. The next reminder is on schedule for Thu 30 Jul.",
        onDefer = {},
        onComplete = {},
    )
}
