package com.ralrazo.datasource

import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.withTagDefaultsForImport
import com.ralrazo.data_classes.asRequestString
import com.ralrazo.ics.calendarItemShape
import com.ralrazo.ics.toEventAlerts
import com.ralrazo.models.EventTag
import com.ralrazo.models.normalisedTags
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.example.cal.ics.IcsEvent
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

/**
 * Map a parsed [IcsEvent] to a synthetic feed event with the given
 * [eventId], or null when the event has a blank title or the source's
 * colours cannot be parsed.
 */
fun mapIcsEventToFeedEvent(
    event: IcsEvent,
    source: FeedDataSource,
    tag: EventTag,
    eventId: String,
): CreateEventRequest? {
    // A blank title rejects the event before any colour or shape work is done.
    val eventTitle = event.title.takeIf { it.isNotBlank() } ?: return null
    // Category rule naming the feed member, e.g. "Category(Member)".
    val dslRule = "${source.category}(${feedMemberName(eventTitle, null)})"
    // Explicit null handling rather than `!!`: FeedDataSource colours are
    // persisted data and fromHex() can return null for malformed input
    val lightColour = Colour.fromHex(source.lightColourHex) ?: return null
    // Both colours must parse; if either fails, the whole event is dropped rather than given a
    // partial colour.
    val darkColour = Colour.fromHex(source.darkColourHex) ?: return null
    val item = event.calendarItemShape()
    return CreateEventRequest(
        eventId,
        eventTitle,
        item.timing.startTime,
        listOf(tag).normalisedTags(),
        event.dtStart,
        null,
        item.spanEndDate,
        dslRule,
        null,
        item.timing.duration.asRequestString,
        event.alarms.toEventAlerts(),
        allDay = item.timing.allDay,
        eventColour = ColourLightDark(
            lightColour = lightColour,
            darkColour = darkColour,
        ),
        kind = item.kind,
    ).withTagDefaultsForImport(tag)
}

/**
 * Move this synthetic occurrence to [date], preserving its span
 * length (in days) for any multi-day feed event. Non-span
 * occurrences are simply retargeted.
 */
fun CreateEventRequest.movedTo(date: LocalDate): CreateEventRequest {
    // Without a span end, only the start date changes.
    val end = spanEndDate ?: return copy(date = date)
    // An end before the start clamps to 0, so the moved event covers a single day. For example,
    // 3rd to 5th moved to the 10th ends on the 12th.
    val span = this.date.daysUntil(end).coerceAtLeast(0)
    return copy(date = date, spanEndDate = date.plus(span, DateTimeUnit.DAY))
}
