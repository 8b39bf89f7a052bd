package com.ralrazo.ui.screens.invite

import com.ralrazo.models.EventInstance
import com.ralrazo.sharing.eventlink.InviteTimes
import com.ralrazo.sharing.eventlink.PublishedEvent
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlin.math.min

/**
 * Pure helpers for the invitation screen's per-date questionnaire.
 *
 * The mode chooses what the ticked days mean:
 *
 *   - "Can't Make It"  -> `ComingTo`: tick the days you WILL come.
 *   - otherwise        -> `CantMake`: tick the days you WON'T come.
 *
 * Either mode can be stored as either wire answer, whichever leaves the shorter list
 * (see [answerFor]).
 */
object InviteDates {

    /** Which questionnaire a freshly-opened invitation shows, depending on the door answer. */
    enum class Mode {
        /** Tick the days you WON'T come. */
        CantMake,

        /** Tick the days you WILL come; shown after "Can't Make It". */
        ComingTo,
    }

    /** "Can't Make It" opens the questionnaire for the days you will come; any other answer the one for the days you won't. */
    fun modeFor(answer: String?): Mode =
        if (answer == "CANT_MAKE_IT") Mode.ComingTo else Mode.CantMake

    /** Every day the invitation offers a yes or no for; dates that don't parse are skipped. */
    fun of(event: PublishedEvent): Set<LocalDate> = event.timing.dates
        .mapNotNullTo(mutableSetOf()) { iso -> runCatching { LocalDate.parse(iso) }.getOrNull() }

    /**
     * Each invited day mapped to the day the same happening falls on in the reader's timezone.
     *
     * Key = happening day as carried on the wire; value = the day the same happening happens on the
     * reader's calendar, or the key itself when it can't be re-expressed.
     */
    fun readerDays(
        event: PublishedEvent,
        reader: TimeZone = TimeZone.currentSystemDefault(),
    ): Map<LocalDate, LocalDate> = of(event).associateWith { day ->
        InviteTimes.on(event.timing, day, reader)?.start?.date ?: day
    }

    /** A packet's dates re-expressed as the days the reading invitee reads, for display or copying
     *  to their calendar. Dates that somehow don't parse come through untouched so this never
     *  silently drops a day. */
    fun onReaderDays(
        event: PublishedEvent,
        dates: List<String>,
        reader: TimeZone = TimeZone.currentSystemDefault(),
    ): List<String> {
        val days = readerDays(event, reader)
        // Dates that parse but aren't among the invitation's days also come through as given.
        return dates.map { iso ->
            runCatching { LocalDate.parse(iso) }.getOrNull()?.let { days[it]?.toString() } ?: iso
        }
    }

    /**
     * Every day in [all] but [tapped]. The two sets of days a questionnaire can underline are
     * complements of one another, so the other side is never asked for, only derived.
     */
    fun flip(tapped: Set<LocalDate>, all: Set<LocalDate>): Set<LocalDate> = all - tapped

    /**
     * The answer to send, and the days to list, derived from what is underlined in either mode.
     *
     * The wire answer follows the shorter list:
     *   GOING        = going, except <listed> (the days that are off)
     *   CANT_MAKE_IT = can't make it, but coming to <listed> (the days that are on)
     * On a tie the answer is GOING.
     */
    fun answerFor(mode: Mode, tapped: Set<LocalDate>, all: Set<LocalDate>): Pair<String, List<String>> {
        // off is always the days not attended, whichever mode did the ticking.
        val off = when (mode) {
            Mode.CantMake -> tapped
            Mode.ComingTo -> all - tapped
        }
        val on = all - off
        // With 5 days and 2 off, the answer is GOING with 2 dates; with 3 off, it is CANT_MAKE_IT
        // with the 2 on days. No ticks under CantMake gives GOING with an empty list.
        return if (off.size <= on.size) {
            "GOING" to off.sorted().map(LocalDate::toString)
        } else {
            "CANT_MAKE_IT" to on.sorted().map(LocalDate::toString)
        }
    }

    /**
     * What a mode shows underlined, given a stored answer and its dates. The inverse of
     * [answerFor].
     */
    fun tappedFor(mode: Mode, answer: String?, dates: List<String>, all: Set<LocalDate>): Set<LocalDate> {
        // Unreadable dates are dropped rather than failing the whole answer.
        val listed = dates.mapNotNullTo(HashSet()) { iso -> runCatching { LocalDate.parse(iso) }.getOrNull() }
        val off = if (answer == "CANT_MAKE_IT") all - listed else listed
        return when (mode) {
            Mode.CantMake -> off
            Mode.ComingTo -> all - off
        }
    }

    /** Human-friendly comma-separated date list. "",  "20 Jun", "20 Jun and 21 Jun", "20 Jun, 21 Jun and 22 Jun",
     * or "20 Jun, 21 Jun and 3 more". */
    fun list(dates: List<String>, justDay: Boolean = dates.size == 1): String {
        // Unreadable dates are dropped after justDay was decided, so the count shown can be lower
        // than dates.size.
        val parsed = dates
            .mapNotNull { iso -> runCatching { LocalDate.parse(iso) }.getOrNull() }
            .sorted()
            .map { if (justDay) InviteWords.longDate(it) else InviteWords.shortDate(it) }
        return when {
            // Zero dates give "", one gives it alone, and two are joined with " and ".
            parsed.size <= 2 -> parsed.joinToString(" and ")
            parsed.size == 3 -> "${parsed[0]}, ${parsed[1]} and ${parsed[2]}"
            else -> "${parsed[0]}, ${parsed[1]} and ${parsed.size - 2} more"
        }
    }

    /** True when this invitation asks about more than one day. */
    fun repeats(event: PublishedEvent): Boolean =
        event.timing.dates.size > 1

    /**
     * The one-line sentence for a recorded answer on the invitation card. Null when there is no
     * answer or no dates. With [event], the dates are first re-expressed as the reader's own days.
     */
    fun summary(
        answer: String?,
        dates: List<String>,
        event: PublishedEvent? = null,
    ): String? {
        if (answer == null || dates.isEmpty()) return null
        return if (event != null) {
            // event is passed as null so the dates are re-expressed only once.
            summary(answer, onReaderDays(event, dates), event = null)
        } else if (answer == "GOING") {
            "Going, except ${list(dates)}"
        } else {
            "Can't Make It, but coming to ${list(dates)}"
        }
    }

    /**
     * True when [other] overlaps the invitation's happening on the same day in the reader's
     * timezone [reader].
     */
    fun clashes(
        event: PublishedEvent,
        other: EventInstance,
        reader: TimeZone = TimeZone.currentSystemDefault(),
    ): Boolean {
        // Invite happening itself is excluded
        if (isTheInviteItself(event, other)) {
            // A copy of the invite on the calendar must not clash with itself.
            return false
        }
        val invite = event.timing
        // All-day happenings span the day and every happening is considered a conflict
        if (invite.allDay || other.allDay) {
            // All-day on either side counts as a clash without comparing times.
            return true
        }
        // Organizer's happening on the reader's day, in the reader's clock
        val onInvitedDay = readerDays(event, reader).entries.firstOrNull { it.value == other.occurrenceDate }?.key
        // onInvitedDay is the wire day whose reader-side day equals the other happening's date, so
        // InviteTimes gets the day as the organizer sent it. With no match, the times fall back to
        // the invite's raw startTime and endTime, and a start that can't be read counts as a
        // clash.
        val happening = onInvitedDay?.let { InviteTimes.on(invite, it, reader) }
        // Happening's start and end (timezone adjusted.)
        val start = happening?.start?.time
            ?: invite.startTime?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
            ?: return true
        val happeningEnd = happening?.end
        // An end on a later day is clipped to 23:59 so both ranges are compared within one day.
        val end = when {
            // An end on a later day runs to the end of this day
            happening != null && happeningEnd != null ->
                happeningEnd.time.takeIf { happeningEnd.date == happening.start.date } ?: LocalTime(23, 59)
            // With no end, the happening lasts an hour, capped at hour 23. For example, 22:15 ends
            // at 23:15, but 23:40 ends at 23:40, which gives an empty range.
            happening != null -> LocalTime(min(start.hour + 1, 23), start.minute)
            else -> invite.endTime?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
                ?: LocalTime(min(start.hour + 1, 23), start.minute)
        }
        // Other happening's start and end on its own day.
        val otherStart = other.time
        // Other happenings that run past midnight are clipped to 23:59 the same way. The strict
        // comparisons below mean ranges that only touch at an edge don't clash.
        val otherEnd =
            other.endDateTime.time.takeIf { other.endDateTime.date == other.occurrenceDate } ?: LocalTime(23, 59)
        // Check for overlap.
        return otherStart < end && start < otherEnd
    }

    /** True when [other] is the invitation itself, by the same title or one ending in " · " and the invitation's title. */
    fun isTheInviteItself(event: PublishedEvent, other: EventInstance): Boolean =
        other.title == event.title || other.title.endsWith(" · ${event.title}")
}
