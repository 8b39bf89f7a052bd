package com.ralrazo.ui.new_event

import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.helper.Uuid
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventData
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventTag
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.ViewVisibility
import com.ralrazo.ui.colours.ColourLightDark
import kotlin.comparisons.compareBy
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * A central data class that holds all the state for the event being created
 * in the New Event screen UI.
 */
data class EventDraft(

    /** Event identifier */
    val id: String = Uuid.generate(),

    /** Event title */
    override val title: String,

    /**
     * Time component of the start.
     * The date portion is stored as startDate (separate field); this holds the time portion.
     */
    val startTime: LocalTime,

    /** Start date portion of the start */
    override val startDate: LocalDate,

    /** End date of the event; null when not set. */
    override val endDate: LocalDate?,

    /** The span end date; null when no range is set. */
    val spanEndDate: LocalDate? = null,

    /** DSL rule string */
    override val dslRule: String,

    /** Duration of the event. */
    val duration: Duration,

    /** Light and dark colour of the event. */
    val eventColour: ColourLightDark,

    /** Alerts, ordered by their time in minutes (0 when unset), then by id */
    val alarmNotifications: TreeSet<EventAlert> = TreeSet(
        compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id }
    ),

    val disabledDefaultAlerts: Set<String>? = null,

    /** All-day flag */
    val allDay: Boolean = false,

    /** Maximum number of occurrences */
    val occurrenceLimit: Int? = null,

    /** Base variant event, if any. */
    val baseVariantEvent: EventDraft? = null,

    /** The outer event draft, when this draft is an inner draft. */
    val outerEventDraft: EventDraft? = null,

    /** Ids of excluded variants, if any. */
    val excludedVariantIds: Set<String>? = null,

    /** In-memory inner event drafts. */
    val innerEventDrafts: List<InnerEventDraft> = emptyList(),

    /** Location associated with the event, may be null if no location is connected to the event. */
    val location: Location? = null,

    /** List of links the user has inputted, may be null */
    val links: List<EventLink>? = null,

    /** List of phone numbers the user has inputted, may be null */
    val phoneNumbers: List<PhoneNumber>? = null,

    /** Tags the user has added to the event draft */
    override val tags: List<EventTag> = emptyList(),

    /** Kind of calendar item */
    val kind: CalendarItemKind = CalendarItemKind.Event,

    /**
     * How this event resolves against its underlying schedule.
     * Defaults to OnSchedule.
     */
    val recurrenceAnchor: RecurrenceAnchor = RecurrenceAnchor.OnSchedule,

    /** When true, this event's time slot must not be interrupted. */
    val doNotInterrupt: Boolean = false,

    /**
     * Controls which views this event appears in.
     * Defaults to all visible.
     */
    val visibility: ViewVisibility = ViewVisibility.ALL_VISIBLE,

    /** Optional override of the start anchor. */
    val startAnchorOverride: DateTimeAnchor? = null,

    /** Optional override of the end anchor. */
    val endAnchorOverride: DateTimeAnchor? = null,

    /**
     * Which hour fields the user has explicitly stated.
     * Defaults to Start and Duration.
     */
    val statedHours: Set<HourField> = setOf(HourField.Start, HourField.Duration),

    /** The end time the user committed; null when none was committed. */
    val endTime: LocalTime? = null,

    /** People added to the event; null when there are none. */
    val people: PeopleChoices? = null,

    /** Selected external calendar associations; null when none are set. */
    val externalCalendars: Map<String, String>? = null,

    /** Description to apply on save; null when none. */
    val descriptionOnSave: String? = null
) : com.ralrazo.models.EventData
