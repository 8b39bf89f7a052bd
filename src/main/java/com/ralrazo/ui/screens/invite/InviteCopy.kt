package com.ralrazo.ui.screens.invite

import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.eventlink.InviteTimes
import com.ralrazo.sharing.eventlink.ReceivedEvent
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * The wording of the cancellation / removal panel, worked out from a received
 * event whose `change` is `"cancelled"` or `"uninvited"`.
 *
 * Pure functions, not composables. `InviteCopy` reads attributes off the
 * received event and picks words.
 */
object InviteCopy {

    /** The organiser's name, or the generic noun when the message carries none. */
    fun organiser(received: ReceivedEvent): String =
        received.event.organiserName?.trim()?.takeIf { it.isNotEmpty() } ?: "The organiser"

    /**
     * The struck date belonging to [occurrence], or the only struck date, or null.
     *
     * Only looked up when [series] carries the `Cancelled · ` title prefix and the
     * change isn't a whole cancellation.
     */
    fun struckDateOf(
        received: ReceivedEvent,
        series: EventSeries,
        occurrence: LocalDate,
    ): String? {
        // A title without the prefix, or a whole cancellation, gives null even when struck dates
        // are present.
        if (!series.title.startsWith("Cancelled \u00b7 ") ||
            received.event.change?.field == "cancelled"
        ) return null
        // Unparseable entries never match. When no date lands on occurrence, the sole struck date
        // is used only if exactly one exists; an empty list or two or more unmatched dates give
        // null.
        return received.struckDates.firstOrNull { raw ->
            val date = runCatching { LocalDate.parse(raw) }.getOrNull() ?: return@firstOrNull false
            // Compare in the viewer's zone, falling back to the raw date.
            val local = InviteTimes.on(received.event.timing, date, TimeZone.currentSystemDefault())
            (local?.start?.date ?: date) == occurrence
        } ?: received.struckDates.singleOrNull()
    }

    /**
     * The removal notice as (headline, caption), or null when the change is
     * neither a cancellation nor an un-invite.
     */
    fun gone(received: ReceivedEvent): Pair<String, String>? {
        val who = organiser(received)
        // A null change or any other field value yields no notice.
        val headline = when (received.event.change?.field) {
            "cancelled" -> "$who cancelled this"
            "uninvited" -> "$who un-invited you"
            else -> return null
        }
        // Both cancellation and un-invite share this caption.
        val caption = "It stays crossed out on your calendar until you remove it."
        return headline to caption
    }
}
