package com.ralrazo.data

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.asRequestString
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.hours
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.time
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * A preview-only stand-in for a series that has not been saved. When [of] has the same rule, it is
 * copied with the given dates; otherwise a blank series carrying [dslRule] is built, taking only
 * the owner from [of].
 */
fun previewStandIn(
    dslRule: String,
    startDate: LocalDate,
    endDate: LocalDate?,
    of: EventSeries?,
): EventSeries {
    // With the same rule, the id, title and every other field of [of] are kept, and only the dates
    // are replaced.
    if (of != null && of.dslRule == dslRule) {
        return of.copy(startDate = startDate, endDate = endDate)
    }
    // Only the rule, the dates and the owner come from the arguments. The rest are fixed
    // placeholders. Both anchors sit on startDate, from 00:00 to 01:00, so endDate never moves
    // them.
    return EventSeries(
        id = "",
        title = "",
        ownerId = of?.ownerId,
        dslRule = dslRule,
        duration = Duration(1),
        eventColour = ColourLightDark(Colour(0, 0, 0), Colour(0, 0, 0)),
        startAnchor = DateTimeAnchor.floating(startDate, LocalTime(0, 0)),
        endAnchor = DateTimeAnchor.floating(startDate, LocalTime(1, 0)),
        startDate = startDate,
        endDate = endDate,
    )
}

/**
 * Builds the request that would create this series, keeping its id.
 */
fun EventSeries.asCreateEventRequest(): CreateEventRequest = CreateEventRequest(
    id = id,
    title = title,
    time = time,
    tags = tags,
    startDate = startDate,
    endDate = endDate,
    spanEndDate = spanEndDate,
    dslRule = dslRule,
    qualifier = qualifier,
    duration = duration.asRequestString,
    alerts = alerts,
    allDay = allDay,
    isDraft = draft,
    eventColour = eventColour,
    occurrenceLimit = occurrenceLimit,
    location = location,
    kind = kind,
    recurrenceAnchor = recurrenceAnchor,
    doNotInterrupt = doNotInterrupt,
    visibility = visibility,
    hours = hours,
    audience = audience,
    onCalendarOf = onCalendarOf,
    editableBy = editableBy,
    publishAsBusy = publishAsBusy,
    links = links,
    phoneNumbers = phoneNumbers,
    disabledDefaultAlerts = disabledDefaultAlerts,
    startAnchor = startAnchor,
    endAnchor = endAnchor,
)

/**
 * Builds the OccurrenceKey from id and date so callers need not construct it.
 */
suspend fun EventRepository.setOccurrenceCompleted(eventId: String, occurrence: LocalDate, completed: Boolean) {
    setOccurrenceCompleted(OccurrenceKey(eventId, occurrence), completed)
}

/**
 * Applies a completion that arrived from sync.
 */
fun EventRepository.applySyncedCompletion(
    eventId: String,
    occurrence: LocalDate,
    completed: Boolean,
    completedAtEpochMillis: Long? = null,
) {
    // completedAtEpochMillis is passed through as given and stays null when sync supplies no time.
    applySyncedCompletion(OccurrenceKey(eventId, occurrence), completed, completedAtEpochMillis)
}
