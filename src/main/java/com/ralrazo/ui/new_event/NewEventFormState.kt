/*
 * Holds the whole state of the event create/edit form as one immutable value. It covers the item's
 * title, times, dates, recurrence rules, alerts, colour, location, links, phone numbers, people,
 * tags and visibility, plus booleans that record which pickers, sheets and sections are open.
 * Because it is a data class, copy() produces modified states, and equality and hashCode cover
 * every constructor property. Properties marked override implement EventFormCommon, so code typed
 * against that interface reads the shared subset. Only startDate has no default, so every
 * construction must supply it; every other property falls back to a blank form's values, such as
 * 9:00 to 10:00 and Duration(1).
 */
package com.ralrazo.ui.new_event

import com.ralrazo.alertaction.ActionStep
import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.links.LinksStep
import com.ralrazo.models.AlertAction
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventLink
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.ViewVisibility
import com.ralrazo.phonenumbers.PhoneNumbersStep
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The default alarmNotifications set is built anew each time the constructor runs without that
 * argument, but copy() hands the existing TreeSet reference to the new state rather than a fresh
 * set. Its comparator treats an alert with a null time as 0 minutes, so it sorts with alerts whose
 * lead time is 0, and ties on minutes are broken by id. For example, a 15-minute alert sorts after
 * both of those. eventColour is declared var, the only property that can be reassigned on an
 * existing instance; all the others are val.
 */
data class NewEventFormState(
    override val title: String             = "",
    val description: String?               = null,
    val startTime: LocalTime               = LocalTime(9, 0),
    val endTime: LocalTime                 = LocalTime(10, 0),
    /** Which of the hour fields count as stated; defaults to `{Start, Duration}`. */
    val statedHours: Set<HourField>        = setOf(HourField.Start, HourField.Duration),
    val seededAlerts: List<EventAlert>     = emptyList(),
    /** True when this form creates a brand-new item rather than editing an existing one. */
    val isNewItem: Boolean                 = false,
    val startDate: LocalDate,
    val endDate: LocalDate?                = null,
    /** Multi-day span end-date; `null` for non-spanning items. */
    val spanEndDate: LocalDate?            = null,
    val whenMode: WhenMode                 = WhenMode.NoRepeat,
    /** Per-variant alteration rules, keyed by variant id. */
    val variantRules: Map<String, String>  = emptyMap(),
    val activeScheduleId: String           = "",
    /** Which month the date-grid sheet is showing, if any. */
    val manualDatesMonth: LocalDate?       = null,
    override val recurrenceDescription: String = "",
    /** Default event length. */
    val duration: Duration                 = Duration(1),
    override val showCalendarPreview: Boolean      = false,
    val showManualDatesInput: Boolean      = false,
    val manualOverridesDsl: String         = "",
    val showNewCategoryForm: Boolean       = false,
    val newCategoryName: String            = "",
    val newCategoryColor: Colour           = Colour(0, 0, 0),
    override val parsedDslRule: String              = "",
    override val structuredNl: String               = "",
    override val showParsedResult: Boolean        = false,
    override val isParsingNl: Boolean       = false,
    override val nlParseError: Boolean      = false,
    override val showTimePicker: Boolean           = false,
    override val showEndTimePicker: Boolean        = false,
    override val showStartDatePicker: Boolean      = false,
    val startDateQuestion: DateQuestion? = null,
    val showStartDateQuestion: Boolean = false,
    val saidTime: SaidTime? = null,
    val pickerStartAnchor: DateTimeAnchor? = null,
    /** End-slot counterpart of [pickerStartAnchor]. */
    val pickerEndAnchor: DateTimeAnchor? = null,
    val timeZoneQuestion: TimeZoneQuestion? = null,
    val showTimeZoneQuestion: Boolean = false,
    val showEndDatePicker: Boolean        = false,
    val showSpanEndDatePicker: Boolean     = false,
    override val showDurationPicker: Boolean       = false,
    override val showAlarmScreen: Boolean          = false,
    /** Advance notifications, ordered by lead time in minutes, then by id. */
    val alarmNotifications: TreeSet<EventAlert>    = TreeSet(
        compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id }
    ),
    /** Ids of default alerts the user has removed from this event. */
    val disabledDefaultAlerts: Set<String> = emptySet(),
    override var eventColour: Colour            = NoEventColourPlaceholder,
    /** True while the user hasn't explicitly picked a colour. */
    override val isEventColourAuto: Boolean     = true,
    val hasEventColour: Boolean             = false,
    val fallbackEventColour: Colour?          = null,
    val colourSuggestions: List<Colour>        = emptyList<Colour>(),
    val colourPickedByUser: Boolean         = false,
    val savedEventColour: ColourLightDark?  = null,
    override val showTagPickerSheet: Boolean = false,
    override val allDay: Boolean            = false,
    val occurrenceLimit: Int?               = null,
    val showRepeatSheet: Boolean            = false,
    val location: Location?                 = null,
    /** True while the Add/Edit-location sheet is on-screen. */
    val showLocationSheet: Boolean        = false,
    val links: List<EventLink>                 = emptyList(),
    val linksStep: LinksStep?                      = null,
    val phoneNumbers: List<PhoneNumber>        = emptyList(),
    val phoneNumbersStep: PhoneNumbersStep?        = null,
    val people: PeopleChoices?             = null,
    val showPeopleSheet: Boolean           = false,
    /** Module id → version name of referenced external modules; null when unknown. */
    val externalCalendars: Map<String, String>? = null,
    val showExternalCalendarsSheet: Boolean = false,
    val kind: CalendarItemKind             = CalendarItemKind.Event,
    val recurrenceAnchor: RecurrenceAnchor   = RecurrenceAnchor.OnSchedule,
    val doNotInterrupt: Boolean            = false,
    val reminderAlertType: EventAlertType    = EventAlertType.ALARM,
    val tagIds: List<String>         = emptyList(),
    val reminderAction: AlertAction?          = null,
    val reminderActionStep: ActionStep?       = null,
    val visibility: ViewVisibility           = ViewVisibility.ALL_VISIBLE,
    val visibilityTouched: Boolean           = false,
    val showVisibilitySection: Boolean       = false,
) : EventFormCommon
