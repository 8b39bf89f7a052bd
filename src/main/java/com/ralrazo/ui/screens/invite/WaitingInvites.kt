package com.ralrazo.ui.screens.invite

import com.ralrazo.sharing.eventlink.EventShareLink
import com.ralrazo.sharing.eventlink.InviteTimes
import com.ralrazo.sharing.eventlink.ReceivedEvent
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * The questions asked of received events: which wait on the person, the lines they read, and
 * the one note any of them carries. Pure: nothing here remembers, fetches or opens anything.
 */
object WaitingInvites {
    /**
     * The invites still waiting on the person, soonest first. An answer, a "taken down" and a
     * "moved on" each take an invite out; so does one that no longer stands or whose last date
     * has passed.
     */
    fun of(all: List<ReceivedEvent>, today: LocalDate): List<ReceivedEvent> = all
        .filter {
            // Reading event can throw; such an invite is dropped here instead of failing the whole
            // list. The last-date filter below reads the event only for invites that pass this
            // one.
            it.answer == null &&
                !it.takenDown &&
                !it.movedOn &&
                runCatching { it.event }.getOrNull()?.let { event ->
                    event.replies != null && !InviteWords.noLongerStands(event, sent = null)
                } == true
        }
        .filter { lastDate(it) >= today }
        .sortedBy { nextDate(it, today) }

    /**
     * Whatever link the paste box was given, in the one shape [EventShareLink.parse] keeps:
     * the piece after the `#` when the whole link came across, the link as it stands when it
     * did not, cut at any `?`. null when what remains parses to nothing.
     */
    fun fragmentFrom(pasted: String): String? {
        val wholeLink = pasted.trim()
        // With no '#', substringAfter returns the whole link. So "a#b?c" and "b?c" both leave "b".
        val fragment = wholeLink.substringAfter('#', wholeLink).substringBefore('?').trim()
        return fragment.takeIf { EventShareLink.parse(it) != null }
    }

    /** The line under the button to more invites: how many are waiting. */
    fun moreDetail(count: Int): String = if (count == 0) "Nothing waiting" else "$count waiting for your answer"

    /**
     * The line an invite wears in the list: the sender first, then the day and time it happens,
     * then, when it repeats, the shape of the repetition without its end date.
     */
    fun line(received: ReceivedEvent, today: LocalDate, reader: TimeZone = TimeZone.currentSystemDefault()): String {
        val event = received.event
        val who = when {
            InviteWords.isPlusOne(event) -> "${event.invite?.guestOf?.trim().orEmpty().ifEmpty { "Someone" }}'s plus one"
            else -> "From ${event.organiserName?.trim().orEmpty().ifEmpty { "the organiser" }}"
        }
        // When the reader's zone differs from the event's, the day and time are read in the
        // reader's zone; otherwise the event's own day and start time are shown.
        val read = InviteTimes.on(event.timing, nextDate(received, today), reader)
            ?.takeIf { InviteTimes.differs(event.timing, reader) }
        // read is null when the zones match or no time can be worked out, so the next date is
        // shown as it stands.
        val day = read?.start?.date ?: nextDate(received, today)
        // A time is added only when the event has one.
        val clock = read?.start?.time
            ?.let { ", ${it.hour.toString().padStart(2, '0')}:${it.minute.toString().padStart(2, '0')}" }
            ?: event.timing.startTime?.takeIf { !event.timing.allDay }?.let { ", $it" }.orEmpty()
        // The whole pattern when there is one. Its date range is left out.
        val shape = event.repeat?.inWords?.trim()
            ?.takeIf { it.isNotEmpty() && event.timing.dates.size > 1 }
            ?.let {
                // For example, "weekly until the last class." becomes "Then weekly". The pattern
                // is only shown when the event has more than one date.
                when {
                    it.startsWith("Then ") -> it
                    else -> "Then ${it.take(1).lowercase()}${it.substring(1)}"
                }
            }
            ?.substringBefore(" until ")
            ?.trimEnd('.')
        return listOfNotNull(who, "${shortDay(day)}$clock", shape).joinToString(" · ")
    }

    /**
     * The one note an open invite may carry on its face: that its date moved and the answer was
     * cleared, or, for a plus one, to whom the person's name goes.
     */
    fun note(received: ReceivedEvent): String? = when {
        // A cleared answer is checked first, so a plus one whose date moved shows only that note.
        received.answerClearedAt != null -> "The date moved, so your answer was cleared"
        InviteWords.isPlusOne(received.event) ->
            "Your name goes to ${received.event.invite?.guestOf?.trim().orEmpty().ifEmpty { "the person who sent it" }}"
        else -> null
    }

    /** Whether choosing this invite answers it here, rather than opening somebody else's card. */
    fun answersHere(received: ReceivedEvent): Boolean = !InviteWords.isPlusOne(received.event)

    /**
     * Sorting and each line use this same date, so the order matches the days shown.
     */
    private fun nextDate(received: ReceivedEvent, today: LocalDate): LocalDate = InviteWords.nextDate(received.event, today)

    /** The last day an invite can still be waited on. End of time without a parseable date. */
    private fun lastDate(received: ReceivedEvent): LocalDate {
        val timing = received.event.timing
        // The dates list, the end date and the start date all compete, and the latest parseable
        // one is the last day.
        val ends = buildList {
            addAll(timing.dates)
            timing.endDate?.let(::add)
            timing.startDate?.let(::add)
        }.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }
        // With no parseable date, the invite never expires by date. It stays waiting until
        // answered or removed.
        return ends.maxOrNull() ?: LocalDate(9999, 12, 31)
    }

    /**
     * Taken from the enum names, so always English, for example "Mon" and "Mar", whatever the
     * locale.
     */
    private fun shortDay(date: LocalDate) = "${date.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() }} " +
        "${date.day} ${date.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }}"
}
