package com.ralrazo.ui.screens.invite

import com.ralrazo.sharing.eventlink.InviteTimes
import com.ralrazo.sharing.eventlink.PublishedEvent
import com.ralrazo.sharing.eventlink.ReceivedChange

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.Month
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime

/**
 * The words the invite screen, its banners and its notifications show.
 */
object InviteWords {

    /** The mark in front of a struck-out date. */
    const val CANCELLED_PREFIX = "Cancelled · "

    /** Whether this invite was passed on by a guest as a plus one, with answers going to them. */
    fun isPlusOne(event: PublishedEvent): Boolean =
        event.invite?.replyTo == "host"

    /** The organiser's name, trimmed, or null when it is missing or blank. */
    private fun organiser(event: PublishedEvent): String? =
        event.organiserName?.trim()?.takeUnless { it.isEmpty() }

    /**
     * The initial and the line at the top of the invite: who sent it and how.
     */
    fun greeting(event: PublishedEvent): Pair<String, String>? {
        val organiser = organiser(event)
        val invite = event.invite
        // This check comes before the plain invite check because a plus-one invite also has an
        // invite.
        if (isPlusOne(event)) {
            val host = invite?.guestOf?.trim().orEmpty()
            return if (host.isNotEmpty()) {
                // The initial is the first character of the guest's name, upper-cased.
                host.take(1).uppercase() to host.uppercase() + " INVITED YOU AS A PLUS ONE"
            } else {
                "+" to "YOU ARE INVITED AS A PLUS ONE"
            }
        }
        if (invite != null) {
            return if (organiser != null) {
                organiser.take(1).uppercase() to organiser.uppercase() + " INVITED YOU"
            } else {
                "+" to "YOU ARE INVITED"
            }
        }
        // Without an invite, the greeting is a "FROM" line, or null when there is no organiser
        // name.
        return organiser?.let { it.take(1).uppercase() to "FROM " + it.uppercase() }
    }

    /** The date a reader is being asked about: the next one not yet past, else the last. */
    fun nextDate(event: PublishedEvent, today: LocalDate): LocalDate {
        val dates = event.timing.dates.mapNotNull(::parse)
        // The fallback order is: the first listed date on or after today, then the last listed
        // date, then the start date, then today itself. Dates are taken in list order, and any
        // entry that fails to parse is dropped first.
        return dates.firstOrNull { it >= today } ?: dates.lastOrNull() ?: parse(event.timing.startDate) ?: today
    }

    /**
     * "Thursday 2 July, 13:00 to 15:00" for a timed event, and for an all-day one "…, all day",
     * or a range when it spans more than one day.
     *
     * When the event's zone differs from [reader], the times are given in [reader]'s zone.
     */
    fun whenLine(event: PublishedEvent, today: LocalDate, reader: TimeZone = TimeZone.currentSystemDefault()): String {
        val timing = event.timing
        val date = nextDate(event, today)
        val label = longDate(date)
        if (timing.allDay) {
            val start = parse(timing.startDate)
            val end = timing.endDate?.let(::parse)
            // A range is shown only when both ends parse and differ. Otherwise the line uses the
            // reader's next date.
            return if (start != null && end != null && end != start) {
                "${longDate(start)} to ${longDate(end)}, all day"
            } else "$label, all day"
        }
        if (InviteTimes.differs(timing, reader)) {
            // If the conversion yields nothing, the event's own times are shown as written.
            InviteTimes.on(timing, date, reader)?.let { local ->
                return buildString {
                    append(longDate(local.start.date)).append(", ").append(clock(local.start.time))
                    local.end?.let { append(" to ").append(clock(it.time)) }
                }
            }
        }
        val hours = when {
            // If either time is missing, only the start is shown, or nothing. An empty result
            // leaves just the date.
            timing.startTime.isNullOrEmpty() || timing.endTime.isNullOrEmpty() -> timing.startTime ?: ""
            else -> "${timing.startTime} to ${timing.endTime}"
        }
        return if (hours.isEmpty()) label else "$label, $hours"
    }

    /**
     * "That's 13:00 to 15:00 in Dublin, Ireland." The event's own times and place, only when
     * the reader's zone differs from the event's.
     */
    fun theirTime(event: PublishedEvent, reader: TimeZone = TimeZone.currentSystemDefault()): String? {
        val timing = event.timing
        if (!InviteTimes.differs(timing, reader)) return null
        val start = timing.startTime ?: return null
        val hours = timing.endTime?.let { "$start to $it" } ?: start
        return "That's $hours in ${InviteTimes.placeName(timing.timeZone)}."
    }

    /**
     * Both parts are padded to two digits, so 9:05 reads "09:05".
     */
    private fun clock(time: LocalTime): String =
        "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"

    /** "Then every month on the 3rd Tuesday, until Dec." A repeat is words, never a rule. */
    fun repeatsLine(event: PublishedEvent): String? {
        val words = event.repeat?.inWords?.trim()?.takeUnless { it.isEmpty() } ?: return null
        // A single date never gets a repeat line, even when repeat words exist.
        if (event.timing.dates.size <= 1) return null
        // "every week" becomes "Then every week."; text already starting with "Then " is kept as
        // it is.
        val line = if (words.startsWith("Then ")) words else "Then " + words.take(1).lowercase() + words.substring(1)
        // One trailing period is dropped, then one is added, so "…Dec." does not end in "..".
        return line.removeSuffix(".") + "."
    }

    /** "In 2 days", "Tomorrow", "Today", or "Finished" once every date has gone by. */
    fun countdown(event: PublishedEvent, today: LocalDate): String? {
        val last = event.timing.dates.lastOrNull()?.let(::parse)
        // "Finished" depends only on the last listed date. An event with no parsable dates is
        // never called finished here.
        if (last != null && last < today) return "Finished"
        // This can be negative when the fallback picked a past start date, and then no countdown
        // is shown. For example, today 1 July and next date 3 July gives "In 2 days".
        val days = today.daysUntil(nextDate(event, today))
        return when {
            days == 0 -> "Today"
            days == 1 -> "Tomorrow"
            days > 1 -> "In $days days"
            else -> null
        }
    }

    /**
     * Any answer other than "GOING", including unknown values, reads as "Can't Make It".
     */
    fun answerWords(answer: String) =
        if (answer == "GOING") "Going" else "Can't Make It"

    /**
     * The line under the answer buttons: what the reader said, and who sees it.
     */
    fun caption(
        event: PublishedEvent,
        answer: String?,
        answeredOn: LocalDate?,
        cleared: ReceivedChange? = null,
        dates: List<String> = emptyList(),
    ): String {
        val keeps = if (isPlusOne(event)) {
            val host = event.invite?.guestOf?.trim().takeUnless { it.isNullOrEmpty() } ?: "The person who sent this"
            "$host sees your answer first and lets the organiser know."
        } else "${organiser(event) ?: "The organiser"} sees your answer. Nobody else does."
        // A date or place change cleared the earlier answer.
        if (answer == null && cleared != null && cleared.clearsAnswer) {
            // Every answer-clearing change other than DATE is worded as a place change.
            val what = if (cleared == ReceivedChange.DATE) "date" else "place"
            return "The $what moved, so your answer was cleared. ${organiserOrHost(event)} sees your new one."
        }
        if (answer == null) return keeps
        // A summary of the answers per date, when there is one.
        InviteDates.summary(answer, dates, event)?.let { return "$it. $keeps" }
        val dateTail = answeredOn?.let { " on " + shortDate(it) } ?: ""
        return "You said ${answerWords(answer)}$dateTail. $keeps"
    }

    /** A moved date or place asks for a new answer; other changes keep the one given. */
    private val ReceivedChange.clearsAnswer: Boolean
        get() = this == ReceivedChange.DATE || this == ReceivedChange.LOCATION

    /** The guest who passed on a plus one, else the organiser. */
    private fun organiserOrHost(event: PublishedEvent): String = if (isPlusOne(event)) {
        event.invite?.guestOf?.trim().takeUnless { it.isNullOrEmpty() } ?: "The person who sent this"
    } else {
        organiser(event) ?: "The organiser"
    }

    /**
     * The change an invite carries, as a title and a line.
     *
     * Null when there is no change to tell.
     */
    fun changeBanner(event: PublishedEvent, change: ReceivedChange?, onCalendar: Boolean): Pair<String, String>? {
        val organiser = organiser(event) ?: "The organiser"
        val at = event.change?.at
        val previous = event.change?.previous?.let { " It was $it." } ?: ""
        val sent = at?.let { " on " + shortDate(dateOf(it)) } ?: ""
        // A change passed in wins over the event's own change field. An unknown field means no
        // banner.
        val kind = change ?: when (event.change?.field) {
            "cancelled" -> ReceivedChange.CANCELLED
            "date-cancelled" -> ReceivedChange.DATE_CANCELLED
            "uninvited" -> ReceivedChange.UNINVITED
            "date" -> ReceivedChange.DATE
            "start", "end" -> ReceivedChange.TIME
            "location" -> ReceivedChange.LOCATION
            else -> null
        } ?: return null
        val tail = if (onCalendar) " Your calendar has the new time." else ""
        val taken = if (onCalendar) " It's crossed out on your calendar until you remove it." else ""
        return when (kind) {
            ReceivedChange.DATE -> "The date moved" to
                "$organiser changed it$sent.$previous" + (if (onCalendar) " Your calendar has the new date." else "")
            ReceivedChange.LOCATION -> "The place changed" to
                "$organiser changed it$sent.$previous" + (if (onCalendar) " Your calendar has the new place." else "")
            // The start or end title follows the event's field, even when the kind was passed in.
            ReceivedChange.TIME -> (if (event.change?.field == "end") "The end moved" else "The start moved") to
                "$organiser changed it$sent.$previous$tail"
            ReceivedChange.CANCELLED ->
                "Sorry, $organiser has cancelled this event" to "Cancelled$sent.$taken"
            ReceivedChange.DATE_CANCELLED -> {
                val day = cancelledDay(event) ?: "one date"
                "Sorry, $organiser has cancelled $day" to "The other dates stand.$taken"
            }
            ReceivedChange.UNINVITED ->
                "Sorry, $organiser has un-invited you" to "This invite stopped working$sent.$taken"
        }
    }

    /** "Cancelled · Friday 1 May", for one date struck through in a published set. */
    fun struckDateLine(iso: String): String? = parse(iso)?.let { "Cancelled · " + longDate(it) }

    /** The cancelled date, read from the change's previous value, in long form. */
    private fun cancelledDay(event: PublishedEvent): String? {
        val previous = event.change?.previous ?: return null
        // The previous value must be an ISO date, such as "2025-05-01". Otherwise callers fall
        // back to "one date".
        return previous.runCatching { LocalDate.parse(previous) }.getOrNull()?.let(::longDate)
    }

    /**
     * Whether the event is off for this reader: cancelled, or the reader un-invited.
     */
    fun noLongerStands(event: PublishedEvent, change: ReceivedChange?) =
        change == ReceivedChange.CANCELLED || change == ReceivedChange.UNINVITED ||
            when (event.change?.field) {
                "cancelled", "uninvited" -> true
                else -> false
            }

    /**
     * The title and body of a notification about a [ReceivedChange].
     */
    fun changeNotification(
        event: PublishedEvent,
        change: ReceivedChange,
        onCalendar: Boolean,
    ): Pair<String, String> {
        val organiser = organiser(event)
        val crossed = if (onCalendar) "It's crossed out on your calendar." else "It isn't on your calendar."
        return when (change) {
            ReceivedChange.CANCELLED ->
                "Sorry, ${organiser ?: "the organiser"} has cancelled the event ${event.title}" to crossed
            ReceivedChange.DATE_CANCELLED -> {
                val day = cancelledDay(event) ?: "one date"
                "Sorry, ${organiser ?: "the organiser"} has cancelled ${event.title} on $day" to
                    ("The other dates stand." + if (onCalendar) " $crossed" else "")
            }
            ReceivedChange.UNINVITED ->
                "Sorry, ${organiser ?: "the organiser"} has un-invited you from ${event.title}" to crossed
            else -> {
                // Today is taken in the device's zone, so the date named matches what the reader
                // sees.
                val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                val place = if (change == ReceivedChange.LOCATION) {
                    event.location?.displayText ?: "a new place"
                } else {
                    longDate(nextDate(event, today))
                }
                "${event.title} moved" to "${organiser ?: "The organiser"} moved it to $place. Are you still going?"
            }
        }
    }

    /**
     * The banner shown when the organiser stops sharing the event.
     */
    fun takenDownBanner(event: PublishedEvent): Pair<String, String> {
        val host = organiser(event) ?: "The organiser"
        return "$host stopped sharing this" to "The copy on your calendar stays as it was. It will not change again."
    }

    /** The title over the organiser's note, naming them when known. */
    fun personalNoteTitle(event: PublishedEvent): String {
        val from = organiser(event)
        return if (from != null) "A Note From $from" else "A Note For You"
    }

    /**
     * The caption over the plus-one places the reader can give out.
     */
    fun plusOnesCaption(places: Int) =
        "You can bring $places. Their answers come to you first. A no stays here. " +
            "Sending a place to someone else stops the first link working."

    /**
     * How long ago the reader's phone was last in touch, said plainly. Null when there is no
     * time to measure from.
     */
    fun phoneInTouch(seenAtMillis: Long?, nowMillis: Long): String? {
        if (seenAtMillis == null) return null
        // A negative elapsed time, from a clock ahead of now, also counts as "just now".
        val elapsed = nowMillis - seenAtMillis
        val minute = 60_000L
        val hour = 60 * minute
        val day = 24 * hour
        return when {
            elapsed < 2 * minute -> "Your phone was in touch just now."
            elapsed < hour -> "Your phone was last in touch ${elapsed / minute} minutes ago."
            // Integer division rounds down, so 90 minutes reads "1 hour".
            elapsed < day -> { val hours = elapsed / hour; "Your phone was last in touch $hours hour${if (hours == 1L) "" else "s"} ago." }
            // From 24 up to 48 hours reads "yesterday". For example, 36 hours falls here.
            elapsed < 2 * day -> "Your phone was last in touch yesterday. Opening Calendite on it brings it up to date."
            else -> "Your phone was last in touch ${elapsed / day} days ago. Opening Calendite on it brings it up to date."
        }
    }

    /** "Thursday 2 July". Month and weekday spelled out, day bare. */
    fun longDate(date: LocalDate) =
        "${weekday(date.dayOfWeek)} ${date.day} ${monthName(date.month)}"

    /** "2 July". Bare day, no ordinal. */
    fun shortDate(date: LocalDate) = "${date.day} ${monthName(date.month)}"

    /**
     * Malformed text gives null instead of throwing, and callers skip or fall back.
     */
    fun parse(iso: String): LocalDate? = runCatching { LocalDate.parse(iso) }.getOrNull()

    /** The calendar date an epoch millisecond names, in UTC. */
    fun dateOf(epochMillis: Long): LocalDate =
        Instant.fromEpochMilliseconds(epochMillis).toString().take(10).let(LocalDate::parse)

    /**
     * The enum name is title-cased, so THURSDAY becomes "Thursday". It is English whatever the
     * device locale.
     */
    private fun weekday(day: DayOfWeek): String =
        day.name.lowercase().replaceFirstChar { it.uppercase() }

    /**
     * This works the same way as weekday: JULY becomes "July".
     */
    private fun monthName(month: Month): String =
        month.name.lowercase().replaceFirstChar { it.uppercase() }
}
