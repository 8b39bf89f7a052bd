package com.ralrazo.data

import com.ralrazo.data.location.Location
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventHours
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventTag
import com.ralrazo.models.Inheritable
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.ViewVisibility
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.parseDuration

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The default hours are computed once, from the time and duration passed at construction. copy()
 * passes along the existing hours, so copying with a new time or duration leaves hours as it was
 * unless hours is also given. When hours is not passed, duration is parsed here, so each
 * construction runs parseDuration on it. As a data class, equality and hashing cover every field,
 * including the alert set, hours and both anchor overrides.
 */
data class CreateEventRequest(
    val id: String = "ID NOT SET CreateEventRequest",

    val title: String,
    val time: LocalTime,

    val tags: List<EventTag> = listOf(),

    val date: LocalDate,
    val endDate: LocalDate? = null,
    val spanEndDate: LocalDate? = null,
    val dslRule: String = "",
    val qualifier: String? = null,

    val duration: String = "",
    // Alerts ordered by their time in minutes (no time counts as 0), then by id
    val alarmNotifications: TreeSet<EventAlert> = TreeSet(compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id }),

    val currentTheme: ThemeColourTransformer.Theme = ThemeColourTransformer.Theme.LIGHT,

    val allDay: Boolean = false,

    val draft: Boolean = false,

    val eventColour: ColourLightDark = ColourLightDark(
        lightColour = Colour(180, 83, 9),
        darkColour = Colour(100, 46, 5)
    ),

    val occurrenceLimit: Int? = null,

    val location: Location? = null,

    val kind: CalendarItemKind = CalendarItemKind.Event,

    val recurrenceAnchor: RecurrenceAnchor = RecurrenceAnchor.OnSchedule,

    val doNotInterrupt: Boolean = false,

    val visibility: ViewVisibility = ViewVisibility.ALL_VISIBLE,

    /** The structured hours. By default start and duration are set from the
     *  flat [time]/[duration]; end keeps the [EventHours] default. */
    val hours: EventHours = EventHours(
        start = Inheritable.Set(time),
        duration = Inheritable.Set(parseDuration(duration))
    ),

    val isVisibilityOverride: Boolean = false,

    /** Whether the series is made as a variant or continuation of another. */
    val isVariant: Boolean = false,

    // ---- Cross-calendar controls -----------------------------------
    val audience: EventAudience = EventAudience.Inherit,
    val onCalendarOf: Set<String> = emptySet(),
    val editableBy: Set<String> = emptySet(),
    val publishAsBusy: Boolean = false,
    /** Whether the audience was chosen for this event rather than left inherited. */
    val recordAuthored: Boolean = false,

    val links: List<EventLink> = emptyList(),
    val phoneNumbers: List<PhoneNumber> = emptyList(),

    val disabledDefaultAlerts: Set<String> = emptySet(),
    val startAnchorOverride: DateTimeAnchor? = null,
    val endAnchorOverride: DateTimeAnchor? = null
)
