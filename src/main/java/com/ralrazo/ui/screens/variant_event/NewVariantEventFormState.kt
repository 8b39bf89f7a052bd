package com.ralrazo.ui.screens.variant_event

import com.ralrazo.data.EventRepository
import com.ralrazo.data.EventRepositoryFactory
import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.links.LinksStep
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventLink
import com.ralrazo.models.ViewVisibility
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.calendar_preview.DateOverride
import com.ralrazo.ui.new_event.EventFormCommon
import com.ralrazo.ui.new_event.InnerEventDraft
import com.ralrazo.ui.screens.AlarmKind
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Form state for one dated variant of an event; each nullable override left null keeps the source
 * event's value for that field. startsOn and eventColour have no defaults and must always be
 * passed. The repository is a primary-constructor property, so it takes part in equals(),
 * hashCode() and copy() like any other field. Each state built without one calls
 * EventRepositoryFactory.createDefault() afresh, while copy() hands the same repository and the
 * same alertAdditions set to the new state. The alertAdditions comparator ranks an alert with a
 * null time as 0 minutes, beside any alert at 0 minutes. For example, a null-time alert and a
 * 0-minute alert are ordered only by their ids.
 */
data class NewVariantEventFormState(

    private val repository: EventRepository = EventRepositoryFactory.createDefault(),

    // ── Inherited from EventFormCommon ──────────────────────────────────────────
    override val title: String = "",

    /** The specific date this variant applies to. */
    val startsOn: LocalDate,

    /** If non-null, overrides the time-of-day of startsOn for this variant. */
    val startTimeOverride: LocalTime? = null,

    /** If non-null, overrides the duration for this variant. */
    val durationOverride: Duration? = null,

    /** If non-null, overrides the end time-of-day for this variant. */
    val endTimeOverride: LocalTime? = null,

    /** If non-null, overrides startAnchor for this variant only. */
    val startAnchor: DateTimeAnchor? = null,

    /** If non-null, overrides endAnchor for this variant only. */
    val endAnchor: DateTimeAnchor? = null,

    /** If non-null, overrides location for this variant only. */
    val locationOverride: Location? = null,

    /** If non-null, overrides tags for this variant only. */
    val tagIds: List<String>? = null,

    /** The NL recurrence display string. */
    override val recurrenceDescription: String = "",

    override val parsedDslRule: String = "",
    override val structuredNl: String = "",
    override val showParsedResult: Boolean = false,
    override val isParsingNl: Boolean = false,
    override val nlParseError: Boolean = false,

    /**
     * Local DateOverride entries for the chip-based preview UI.
     */
    val dateOverrides: List<DateOverride> = emptyList(),

    /**
     * Source alert IDs marked for removal in this variant.
     */
    val alertRemovals: Set<String> = emptySet(),

    /**
     * Alerts added for this variant, ordered by time in minutes, then by id.
     */
    val alertAdditions: TreeSet<EventAlert> = TreeSet<EventAlert>(
        compareBy<EventAlert> { it.time?.toMinutes()?:0 }
            .thenBy { it.id }
    ),

    /**
     * Inner events to be created as children of this variant event.
     */
    val innerEventAdditions: List<InnerEventDraft> = emptyList(),

    override val allDay: Boolean = false,
    override val eventColour: Colour,
    override val isEventColourAuto: Boolean = true,
    override val showTimePicker: Boolean = false,
    override val showEndTimePicker: Boolean = false,
    override val showDurationPicker: Boolean = false,
    override val showStartDatePicker: Boolean = false,
    override val showCalendarPreview: Boolean = false,
    override val showAlarmScreen: Boolean = false,
    override val showTagPickerSheet: Boolean = false,

    // ── Variant-specific extras ──────────────────────────────────────────────────

    val showRecurrenceSheet: Boolean = false,
    val showLocationSheet: Boolean = false,

    // Links
    val links: List<EventLink> = emptyList(),
    val linksStep: LinksStep? = null,
    val showInnerEventsSheet: Boolean = false,

    // Alarm
    val alarmKind: AlarmKind = AlarmKind.Alarm,

    // Visibility — defaults to ALL_INHERIT.
    val visibility: ViewVisibility = ViewVisibility.ALL_INHERIT,
    val showVisibilitySection: Boolean = false,


    ) : EventFormCommon
