package com.ralrazo.ui.screens.calendar_view.week_view

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.hours
import com.ralrazo.data_classes.minutes
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

// Stable `EventTag`s shared across the week-view previews.
val PreviewWorkTag = EventTag.fixed(
    id = "preview-tag-work",
    name = "Work",
    colour = Colour(red = 59, green = 130, blue = 246),
)
/**
 * Each session uses its own tag, so its colour differs from the Work container around it.
 */
val PreviewHealthTag = EventTag.fixed(
    id = "preview-tag-health",
    name = "Health",
    colour = Colour(red = 239, green = 68, blue = 68),
)
val PreviewOffsiteTag = EventTag.fixed(
    id = "preview-tag-offsite",
    name = "Offsite",
    colour = Colour(red = 79, green = 70, blue = 229),
)

// The shared date every preview event is placed on.
val PreviewDate = LocalDate(2026, 7, 9)

// Builds a single timed EventSeries on the shared preview date. Pass `tag` to give the event
// its colour and name.
fun previewEventSeries(
    id: String,
    title: String,
    hour: Int,
    minute: Int = 0,
    duration: Duration = hours(1),
    tag: EventTag = PreviewWorkTag,
    innerEvents: Set<EventSeries> = hashSetOf(),
): EventSeries {
    // hour must be 0..23 and minute 0..59, or the LocalTime constructor throws.
    val start = DateTimeAnchor.floating(PreviewDate, LocalTime(hour, minute))
    // Only the `.time` of the sum is kept, so the end is always placed on PreviewDate, whatever
    // the duration.
    val end = DateTimeAnchor.floating(PreviewDate, LocalTime(hour, minute).plusDuration(duration).time)
    // The colour is taken from the tag, so each preview event follows its tag's light and dark
    // colours.
    val colour = ColourLightDark(tag.lightModeColour, tag.darkModeColour)
    // `duration` is passed as given, alongside the `end` computed from it.
    return EventSeries(
        id = id,
        title = title,
        eventColour = colour,
        startAnchor = start,
        endAnchor = end,
        tags = listOf(tag),
        startDate = PreviewDate,
        innerEvents = innerEvents.toMutableSet(),
        duration = duration,
    )
}

// Convenience wrapper for a plain timed EventInstance on the shared preview date. `tag` is
// passed through to the underlying series so the colour shows.
fun previewEventInstance(
    id: String,
    title: String,
    hour: Int,
    minute: Int = 0,
    duration: Duration,
    tag: EventTag = PreviewWorkTag,
) = EventInstance(
    event = previewEventSeries(
        id = id,
        title = title,
        hour = hour,
        minute = minute,
        duration = duration,
        tag = tag,
    ),
    occurrenceDate = PreviewDate,
)

// A container event spanning the working day, holding two sessions at different times.
fun previewEventInstanceWithSessions(): EventInstance {
    // Both sessions sit on the shared preview date.
    val standUp = previewEventSeries(
        id = "preview-standup",
        title = "Stand Up",
        hour = 9,
        duration = minutes(30),
        tag = PreviewHealthTag,
    )
    // The 11:00–11:45 sync sits mid-container, apart from the 9:00 stand-up.
    val sync = previewEventSeries(
        id = "preview-sync",
        title = "Team Sync",
        hour = 11,
        duration = minutes(45),
        tag = PreviewOffsiteTag,
    )
    // The container runs 9:00–17:00 under the default Work tag. mutableSetOf keeps insertion
    // order, so Stand Up stays before Team Sync.
    return EventInstance(
        event = previewEventSeries(
            id = "preview-work",
            title = "Work",
            hour = 9,
            duration = hours(8),
            innerEvents = mutableSetOf(standUp, sync),
        ),
        occurrenceDate = PreviewDate,
    )
}
