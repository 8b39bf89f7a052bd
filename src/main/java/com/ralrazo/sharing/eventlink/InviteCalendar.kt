package com.ralrazo.sharing.eventlink

import com.ralrazo.ics.ImportedCopy
import com.example.cal.ics.IcsEvent
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

/**
 * Turns a received invite into copies for the invitee's own calendar.
 */
object InviteCalendar {

    /**
     * The source label for an invite's copies: "Invite from" the organiser's name when one is
     * given, plain "Invite" otherwise.
     */
    fun sourceName(event: PublishedEvent): String =
        event.organiserName?.trim()?.takeIf { it.isNotEmpty() }?.let { "Invite from $it" } ?: "Invite"

    /**
     * The copies for a received invite: the listed dates the person goes to, marked when the invite
     * was cancelled or they were un-invited, followed by the host's struck-out dates (those not
     * listed any more) as cancelled copies under their own uid.
     */
    fun copiesOf(
        received: ReceivedEvent,
        reader: TimeZone = TimeZone.currentSystemDefault(),
    ): List<ImportedCopy> {
        val event = received.event
        // When no listed date parses, the start date stands in. If that fails too, there are no
        // going copies at all.
        val listed = event.timing.dates.mapNotNull(::date).ifEmpty { listOfNotNull(date(event.timing.startDate)) }
        val prefix = when (event.change?.field) {
            "cancelled" -> STRUCK_MARKER
            "uninvited" -> "Un-invited · "
            else -> ""
        }
        // A struck date that is still listed is dropped, so no day shows up both as going and as
        // cancelled.
        val struck = received.struckDates.mapNotNull(::date).filterNot(listed::contains)
        // The separate uid base keeps struck copies from colliding with the going ones. Going
        // copies come first.
        return copiesFor(received, goingTo(received, listed), prefix, received.rid, reader) +
            copiesFor(received, goingTo(received, struck), STRUCK_MARKER, struckUid(received.rid), reader)
    }

    /** The uid base the copies of struck-out dates are filed under. */
    fun struckUid(rid: String): String = "$rid-cancelled"

    /**
     * The dates of [listed] the person goes to. Without named answer dates that is all of them;
     * with a "can't make it" answer only the named dates stay, with any other answer the named
     * dates are dropped.
     */
    private fun goingTo(received: ReceivedEvent, listed: List<LocalDate>): List<LocalDate> {
        // Answer dates that fail to parse are ignored. If none parse, the answer covers every
        // listed date.
        val named = received.answerDates.mapNotNullTo(HashSet(), ::date)
        if (named.isEmpty()) return listed // nothing named — every listed date
        return if (received.answer == "CANT_MAKE_IT") listed.filter(named::contains)
        else listed.filter { it !in named }
    }

    /**
     * The copies of the event on [dates]. When every date resolves in the reader's zone and the
     * times differ there, the dates are grouped by local start time and length, largest group
     * first, one copy per group in the reader's zone; otherwise one copy as the host wrote it.
     */
    private fun copiesFor(
        received: ReceivedEvent,
        dates: List<LocalDate>,
        prefix: String,
        uidBase: String,
        reader: TimeZone,
    ): List<ImportedCopy> {
        if (dates.isEmpty()) return emptyList()
        val event = received.event
        val resolved = dates.mapNotNull { day -> InviteTimes.on(event.timing, day, reader)?.let { day to it } }
        // Grouping happens only when every date resolves. If even one date fails, all dates fall
        // back to the written copy, so the copies never mix zones.
        if (resolved.size == dates.size && InviteTimes.differs(event.timing, reader)) {
            return resolved
                .groupBy { (_, day) ->
                    day.start.time to day.end?.let {
                        (it.toInstant(reader) - day.start.toInstant(reader)).inWholeMinutes.toInt()
                    }
                }
                .entries.sortedByDescending { it.value.size }
                .mapIndexed { index, (start, days) ->
                    val (startTime, minutes) = start
                    // Sorted so the earliest day becomes the start date and the rest become extra
                    // dates.
                    val dayDates = days.map { it.second.start.date }.sorted()
                    // Ties in group size keep the order in which they were first met. A group at
                    // 09:05 gets "-905" and one at 14:30 gets "-1430".
                    ImportedCopy(
                        // The largest group keeps the plain uid; the others add their start time to it.
                        event = IcsEvent(
                            uid = if (index == 0) "$uidBase@invites.example" else "$uidBase-${startTime.hour}${startTime.minute.toString().padStart(2, '0')}@invites.example",
                            title = prefix + event.title,
                            startDate = dayDates.first(),
                            endDate = null,
                            allDay = false,
                            description = event.description,
                            startTime = startTime,
                            durationMinutes = minutes,
                            extraDates = dayDates.drop(1),
                            location = event.location?.displayText,
                            timeZoneId = reader.id,
                        ),
                    )
                }
        }
        return listOf(asWritten(received, dates, prefix, uidBase))
    }

    private fun asWritten(
        received: ReceivedEvent,
        dates: List<LocalDate>,
        prefix: String,
        uidBase: String,
    ): ImportedCopy {
        val event = received.event
        val timing = event.timing
        // Never empty here, since copiesFor returns early on no dates.
        val start = dates.first()
        val startTime = timing.startTime?.let(::time)
        val endTime = timing.endTime?.let(::time)
        val endDate = timing.endDate?.let(::date)

        // A later end date, or an end at or before the start, runs past midnight.
        val duration = if (startTime != null && endTime != null) {
            val crosses = (endDate != null && endDate > start) || endTime <= startTime
            // A 22:00 start with a 01:00 end gives (3600 − 79200) / 60 = −1260, plus 1440 = 180
            // minutes. An end equal to the start counts as a full 24 hours. Only one day is ever
            // added, whatever the end date.
            endTime.toSecondOfDay().minus(startTime.toSecondOfDay()).div(60) + if (crosses) 24 * 60 else 0
        } else null

        return ImportedCopy(
            event = IcsEvent(
                uid = "$uidBase@invites.example",
                title = prefix + event.title,
                startDate = start,
                // iCal is exclusive: a three-day stand ends on the 31st, not the 30th.
                endDate = if (timing.allDay && endDate != null && endDate > start) endDate.plus(DatePeriod(days = 1)) else null,
                allDay = timing.allDay,
                description = event.description,
                startTime = if (timing.allDay) null else startTime,
                durationMinutes = if (timing.allDay) null else duration,
                extraDates = dates.drop(1),
                location = event.location?.displayText,
                timeZoneId = timing.timeZone,
            ),
        )
    }

    const val STRUCK_MARKER = "Cancelled · "

    /** The source id for an invite's copies. */
    fun sourceId(rid: String): String = "eventlink:$rid"

    /** Whether the invite was cancelled or the person un-invited. */
    fun noLongerStands(received: ReceivedEvent): Boolean =
        received.event.change?.field.let { it == "cancelled" || it == "uninvited" }

    /**
     * Null when there are no copies. The first copy is a going copy when one exists, otherwise a
     * struck one.
     */
    fun copyOf(received: ReceivedEvent, reader: TimeZone = TimeZone.currentSystemDefault()): ImportedCopy? =
        copiesOf(received, reader).firstOrNull()

    /**
     * Unparseable text becomes null, so the bad entry is skipped instead of throwing.
     */
    private fun date(iso: String): LocalDate? = runCatching { LocalDate.parse(iso) }.getOrNull()

    private fun time(hhmm: String): LocalTime? = runCatching { LocalTime.parse(hhmm) }.getOrNull()
}
