package com.ralrazo.data

/**
 * The system notification for events changed on another calendar.
 *
 * A single held change names the event and carries the calendar's whole
 * difference as an expansion. Several changes get a rolled-up title; the
 * expansion lists at most [MAX_LISTED] of them and counts the rest.
 */
data class ChangeNotificationText(
    val title: String,
    val collapsed: List<TextPart>,
    val expanded: List<List<TextPart>>,
    /** What the alert shows on a locked screen. */
    val publicTitle: String,
    /** The event the alert opens: the first of the changes. */
    val firstEventId: String,
) {
    companion object {
        const val MAX_LISTED = 5

        /**
         * An empty list yields null, so no notification is built; exactly one change gets the
         * detailed form.
         */
        fun of(changes: List<WaitingChange>): ChangeNotificationText? {
            val first = changes.firstOrNull() ?: return null
            return if (changes.size == 1) one(first) else several(changes)
        }

        /**
         * The public title names no event. The change needs at least one difference, since
         * shortChange reads the first.
         */
        private fun one(change: WaitingChange): ChangeNotificationText = ChangeNotificationText(
            title = "${change.title} was changed on ${where(change.calendar)}",
            collapsed = shortChange(change.differences),
            expanded = listOf(listOf(
                TextPart("Calendite still shows its own version. Tap to choose."),
            )) + change.differences.map {
                // One line per difference: field name, our value, arrow, their value, with both
                // values bold.
                listOf(
                    TextPart("${it.field}: "), TextPart(it.ours, true),
                    TextPart(" → "), TextPart(it.theirs, bold = true),
                )
            },
            publicTitle = "An event was changed on another calendar",
            firstEventId = change.eventId,
        )

        private fun several(changes: List<WaitingChange>): ChangeNotificationText {
            // Each listed change adds two lines, a header and its short change, so at most ten
            // lines.
            val listed = changes.take(MAX_LISTED).flatMap { change ->
                listOf(
                    listOf(
                        TextPart(change.title, bold = true),
                        TextPart(" · ${change.calendar}"),
                    ),
                    shortChange(change.differences),
                )
            }
            // Negative below MAX_LISTED and then unused; 8 changes list 5 and add "and 3 more".
            val more = changes.size - MAX_LISTED
            val expanded = listOf(
                listOf(TextPart("Calendite still shows its own versions. Tap to choose.")),
            ) + listed + if (more > 0) listOf(listOf(TextPart("and $more more"))) else emptyList()
            val summary = "${changes.size} events were changed on other calendars"
            return ChangeNotificationText(
                title = summary,
                collapsed = listOf(TextPart("Calendite still shows its own versions. Tap to choose.")),
                expanded = expanded,
                publicTitle = summary,
                firstEventId = changes.first().eventId,
            )
        }

        /** How the notification says a calendar's name. */
        private fun where(calendar: String): String =
            when (calendar) {
                "Phone" -> "your phone"
                else -> calendar
            }
    }
}
