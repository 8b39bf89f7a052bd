package com.ralrazo

import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.Location
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventTag
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.UserTimeZonePeriod
import com.ralrazo.models.ViewVisibility
import com.ralrazo.models.units.Month
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.PeopleChoices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus

class CalendarState(
    val repository: EventRepository,
    private val scope: CoroutineScope,
) {
    // Reloads the user's time zone periods from the repository.
    private fun reloadUserTimeZonePeriods() {
        // The periods are assigned only once the coroutine runs, so they are not yet updated when
        // this function returns.
        scope.launch { userTimeZonePeriods = repository.getUserTimeZonePeriods() }
    }

    // Stores a new time zone period, reloads the periods and refreshes the events.
    fun scheduleZoneChange(period: UserTimeZonePeriod) {
        scope.launch {
            // These steps run in order inside one coroutine, so the refresh sees the periods as
            // they stand after the change.
            repository.addUserTimeZonePeriod(period)
            userTimeZonePeriods = repository.getUserTimeZonePeriods()
            refreshEvents()
        }
    }

    // Deletes a time zone period by id, reloads the periods and refreshes the events.
    fun removeZoneChange(id: String) {
        scope.launch {
            repository.deleteUserTimeZonePeriod(id)
            userTimeZonePeriods = repository.getUserTimeZonePeriods()
            refreshEvents()
        }
    }

    /**
     * Clamps the stored day to the month's length. A day of 31 in a 30-day month reads as the
     * 30th, so `LocalDate` never receives an invalid day.
     */
    val selectedDate: LocalDate
        get() = LocalDate(currentMonth.year, currentMonth.month, selectedDay.coerceIn(1, daysInMonth()))

    // Events on the selected date.
    val selectedEvents: List<EventInstance>
        get() = events[selectedDate] ?: emptyList()

    val upcomingEvents: List<EventInstance>
        get() = shownInFeed(eventsFeed(true))

    val pastEvents: List<EventInstance>
        get() = shownInFeed(eventsFeed(false))

    fun isCurrentMonth(): Boolean = currentMonth.year == today.year && currentMonth.month == today.monthNumber

    fun nextMonth() {
        currentMonth = currentMonth.next()
        // Resets the day to 1 so that month navigation always selects the first of the month.
        selectedDay = 1
        refreshEvents()
    }

    fun prevMonth() {
        currentMonth = currentMonth.previous()
        selectedDay = 1
        refreshEvents()
    }

    fun jumpTo(month: Month) {
        currentMonth = month
        selectedDay = 1
        refreshEvents()
    }

    /**
     * Week steps start from the current week's Monday, so they always land on a Monday rather than
     * keeping the weekday.
     */
    fun nextWeek() = updateToDate(mondayOfCurrentWeek() + DatePeriod(days = 7))
    fun prevWeek() = updateToDate(mondayOfCurrentWeek() - DatePeriod(days = 7))
    fun nextDay()  = updateToDate(selectedDate + DatePeriod(days = 1))
    fun prevDay()  = updateToDate(selectedDate - DatePeriod(days = 1))

    // The Monday on or before the selected date (ISO week grid).
    fun mondayOfCurrentWeek(): LocalDate {
        // ISO day numbers run from Monday = 1 to Sunday = 7, so the offset is 0 to 6. A Sunday
        // steps back 6 days.
        val offset = selectedDate.dayOfWeek.isoDayNumber - 1
        return selectedDate - DatePeriod(days = offset)
    }
    fun nextYear() = updateToDate(selectedDate + DatePeriod(years = 1))
    fun prevYear() = updateToDate(selectedDate - DatePeriod(years = 1))

    // Moves the view to today.
    fun goToToday() = updateToDate(today)

    // Moves the view to the given date.
    fun showDate(date: LocalDate) = updateToDate(date)

    /**
     * Every date jump ends in a refresh, which keeps `events` in step with the new month.
     */
    private fun updateToDate(date: LocalDate) {
        selectedDay   = date.dayOfMonth
        currentMonth  = Month(date.monthNumber, date.year)
        refreshEvents()
    }

    fun daysInMonth(): Int       = currentMonth.lastDay().dayOfMonth
    /**
     * Gives the number of blank cells before the 1st, from 0 when the month starts on Monday to 6
     * when it starts on Sunday.
     */
    fun firstDayOfMonth(): Int   = currentMonth.firstDay().dayOfWeek.isoDayNumber - 1

    fun buildWeeks(): List<List<Int?>> {
        val cells = mutableListOf<Int?>()
        repeat(firstDayOfMonth()) { cells.add(null) }
        (1..daysInMonth()).forEach { cells.add(it) }
        // Pads the last row with nulls so that `chunked(7)` yields only full weeks.
        while (cells.size % 7 != 0) cells.add(null)
        return cells.chunked(7)
    }

    // Date-keyed weeks for a month (defaults to the current month): leading/trailing
    // slots are the real previous/next-month dates.
    fun buildWeekDates(month: Month = currentMonth): List<List<LocalDate>> {
        val first = month.firstDay()
        val lead = first.dayOfWeek.isoDayNumber - 1
        val days = month.calendarDaysInMonth()
        // Rounds the leading blanks plus the month's days up to whole weeks. For example, a month
        // starting on Saturday (lead 5) with 31 days gives (5 + 31 + 6) / 7 = 6 rows, so 42 cells.
        val cells = ((lead + days + 6) / 7) * 7
        // Steps back `lead` days from the 1st, so the grid always starts on a Monday and the
        // leading cells hold the previous month's real dates.
        val gridStart = first.toEpochDays() - lead
        return (0 until cells).map { LocalDate.fromEpochDays(gridStart + it) }.chunked(7)
    }

    fun eventsForDay(day: Int): List<EventInstance> {
        // The `LocalDate` constructor throws if `day` falls outside `currentMonth`, so callers
        // must pass 1 to `daysInMonth()`.
        val date = LocalDate(currentMonth.year, currentMonth.month, day)
        return events[date] ?: emptyList()
    }

    fun addEvent(
        id: String,
        title: String,
        time: LocalTime,
        tags: List<EventTag> = emptyList(),
        // The new event's start date.
        date: LocalDate = selectedDate,
        endDate: LocalDate? = null,
        spanEndDate: LocalDate? = null,
        dslRule: String = "",
        duration: String = "",
        alarmNotifications: TreeSet<EventAlert> = TreeSet(compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id }),
        eventColour : ColourLightDark,
        currentTheme: ThemeColourTransformer.Theme = ThemeColourTransformer.Theme.LIGHT,
        allDay: Boolean = false,
        occurrenceLimit: Int? = null,
        kind: CalendarItemKind = CalendarItemKind.Event,
        recurrenceAnchor: RecurrenceAnchor = RecurrenceAnchor.OnSchedule,
        doNotInterrupt: Boolean = false,
        visibility: ViewVisibility = ViewVisibility.ALL_VISIBLE,
        // The shared/on-calendar/editable rosters. Null leaves the audience inherited
        // and the rosters empty.
        people: PeopleChoices? = null,
        // The event's location: null = no location.
        location: Location? = null,
        links: List<EventLink> = emptyList(),
        phoneNumbers: List<PhoneNumber> = emptyList(),
        // Keys of the default alerts this event opts out of.
        disabledDefaultAlerts: Set<String> = emptySet(),
        startAnchorOverride: DateTimeAnchor? = null,
        endAnchorOverride: DateTimeAnchor? = null,
    ) {
        // With people chosen, the audience is those who can see the event, and the
        // on-calendar and editable rosters are limited to them.
        val audience =
            if (people != null) EventAudience.Members(people.canSee) else EventAudience.Inherit
        // Both rosters are intersected with `canSee`, so nobody can be on-calendar or an editor
        // without being in the audience.
        val onCalendar = people?.let { it.onCalendarOf intersect it.canSee } ?: emptySet()
        val editable = people?.let { it.editableBy intersect it.canSee } ?: emptySet()
        repository.addEvent(
            CreateEventRequest(
                id = id,
                title = title,
                time = time,
                tags = tags,
                date = date,
                endDate = endDate,
                spanEndDate = spanEndDate,
                dslRule = dslRule,
                duration = duration,
                alarmNotifications = alarmNotifications,
                colorTheme = currentTheme,
                eventColour = eventColour,
                allDay = allDay,
                occurrenceLimit = occurrenceLimit,
                location = location,
                kind = kind,
                recurrenceAnchor = recurrenceAnchor,
                doNotInterrupt = doNotInterrupt,
                visibility = visibility,
                audience = audience,
                onCalendarOf = onCalendar,
                editableBy = editable,
                recordAuthored = people != null,
                links = links,
                phoneNumbers = phoneNumbers,
                disabledDefaultAlerts = disabledDefaultAlerts,
                startAnchorOverride = startAnchorOverride,
                endAnchorOverride = endAnchorOverride,
            )
        )
        // `repository.addEvent` is called directly rather than in `scope`, so this refresh runs
        // after it has returned.
        refreshEvents()
    }

    private companion object
}
