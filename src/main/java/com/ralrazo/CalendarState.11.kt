package com.ralrazo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.EventEditor
import com.ralrazo.data.EventRepository
import com.ralrazo.dsl.boundRule
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.isGroupBase
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.ui.screens.event_group.RotaCodes
import com.ralrazo.ui.screens.event_group.toggledRotaRule
import com.example.cal.RuleOutput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus

class CalendarState(
    val repository: EventRepository,
    private val scope: CoroutineScope,
    private val themeState: MutableState<ThemeId>,
    private val fontState: MutableState<FontId>,
    private val visibleTabsState: MutableState<List<Tab>>,
    private val selectedDateState: MutableState<LocalDate>,
    private val shownMonthState: MutableState<YearMonth>,
    private val currentTabState: MutableState<Tab>,
    private val favouritesState: MutableState<Set<String>>,
    initialFavouritesOnly: Boolean,
    private val shownOnNoteState: MutableState<Set<String>>,
    private val selectedEventGroupState: MutableState<EventSeries?>,
    private val selectedOccurrenceState: MutableState<OpenOccurrence?>,
    initialPickedShiftId: String?,
    private val rotaCodesState: MutableState<Map<String, String>>,
    private val rotaEntersByDayState: MutableState<Boolean>,
    val today: LocalDate,
) {

    private val editor = EventEditor(repository, this::refreshEvents)

    private var afterEventUpdated: ((EventSeries) -> Unit)? = null

    fun deleteEventKeepingVariants(date: LocalDate, id: String) {
        val target = findRawEvent(id) ?: return
        if (refusesPartnerEvent(target, "delete")) return
        stored("delete '${target.title}'") { editor.deleteSeriesKeepingVariants(target) }
    }

    fun deleteOccurrence(date: LocalDate, id: String) = deleteOccurrence(OccurrenceKey(id, date))

    fun deleteOccurrence(occurrence: OccurrenceKey) {
        val target = findRawEvent(occurrence.eventId) ?: return
        if (refusesPartnerEvent(target, "remove a day from")) return
        // Alerts and the update callback run only if the store succeeded. The event is re-read so
        // the callback gets the stored copy. If the event no longer exists, the callback is
        // skipped.
        if (!stored("remove a day from '${target.title}'") { editor.deleteOccurrence(target, occurrence.at) }) return
        repository.rearmAlerts()
        findRawEvent(occurrence.eventId)?.let { afterEventUpdated?.invoke(it) }
    }

    fun setOccurrenceCompleted(eventId: String, occurrence: LocalDate, completed: Boolean) =
        setOccurrenceCompleted(OccurrenceKey(eventId, occurrence), completed)

    fun setOccurrenceCompleted(occurrence: OccurrenceKey, completed: Boolean) {
        if (refusesPartnerEvent(findRawEvent(occurrence.eventId), "mark done")) return
        // The completion flag is written before the refresh inside the same coroutine, so the
        // refresh sees it.
        scope.launch { repository.setOccurrenceCompleted(occurrence, completed); refreshEvents() }
    }

    fun isReminderCompleted(eventId: String, occurrence: LocalDate): Boolean =
        isReminderCompleted(OccurrenceKey(eventId, occurrence))

    fun isReminderCompleted(occurrence: OccurrenceKey): Boolean {
        // Days outside the loaded range report not completed.
        val day = loadedEvents[occurrence.date] ?: return false
        return day.firstOrNull { it.key == occurrence }?.isCompleted ?: false
    }

    fun openEventDetail(event: EventSeries, occurrence: LocalDate, tick: LocalTime? = null) {
        val group = groupBaseOf(event)
        when {
            // A shift that belongs to a group opens the group with that shift preselected. A group
            // base is re-read, falling back to the passed copy.
            group != null -> openEventGroup(group, pickShiftId = event.id)
            event.isGroupBase -> openEventGroup(findRawEvent(event.id) ?: event)
            else -> openShiftItself(event, occurrence, tick)
        }
    }

    fun openEventDetail(instance: EventInstance) =
        openEventDetail(instance.event, instance.occurrenceDate, instance.tick)

    fun openShiftItself(event: EventSeries, occurrence: LocalDate, tick: LocalTime? = null) {
        // For date spans, the start of the span covering the day is opened. If no span covers it,
        // the day itself is used.
        val opened = if (event.kind.isDateSpan) occurrenceCovering(event, occurrence) ?: occurrence else occurrence
        selectedOccurrence = OpenOccurrence(event, RuleOutput(opened, tick))
        currentTab = Tab.EventDetail
    }

    fun openEventDetailNear(event: EventSeries, near: LocalDate) {
        occurrenceNear(event, near).let { openEventDetail(event, it.date, it.time) }
    }

    fun openEventById(eventId: String, occurrence: LocalDate? = null): Boolean =
        openEventById(eventId, occurrence?.let { RuleOutput(it) })

    fun openEventById(eventId: String, at: RuleOutput?): Boolean {
        val event = findRawEvent(eventId) ?: return false
        val existing = at?.date ?: occurrenceToOpen(event)
        openEventDetail(event, existing, at?.time)
        return true
    }

    /**
     * Fallback order: the occurrence covering today, then the first occurrence within the next
     * year, then the latest one since the start. If none of these exist, the start date itself is
     * used.
     */
    private fun occurrenceToOpen(event: EventSeries): LocalDate {
        val current = occurrenceCovering(event, today)
        if (current != null) return current

        val future = event.datesBetween(today, today.plus(1, DateTimeUnit.YEAR)).firstOrNull()
        if (future != null) return future

        val latestPast = event.datesBetween(event.startDate, today).lastOrNull()
        return latestPast ?: event.startDate
    }

    // For date spans, picks the latest start whose span still reaches the given day.
    private fun occurrenceCovering(event: EventSeries, day: LocalDate): LocalDate? {
        // A non-span event covers the day only if it actually occurs on it, so the day is returned
        // only when the one-day window contains it.
        if (!event.kind.isDateSpan) return day.takeIf { day in event.datesBetween(day, day) }

        // The window length comes from the first occurrence's span. For a first span of the 10th
        // to the 12th it is 2, so for day 12 the starts checked are the 10th to the 12th. The
        // latest one whose own end still reaches the day wins.
        val lengthDays = event.startDate.daysUntil(event.spanEndDateFor(event.startDate))
        return event.datesBetween(day.minus(lengthDays, DateTimeUnit.DAY), day)
            .lastOrNull { event.spanEndDateFor(it) >= day }
    }

    fun openShiftItselfNear(event: EventSeries, near: LocalDate) {
        occurrenceNear(event, near).let { openShiftItself(event, it.date, it.time) }
    }

    private fun occurrenceNear(event: EventSeries, near: LocalDate): RuleOutput {
        val days = loadedEvents.entries
            .filter { entry -> entry.value.any { it.id == event.id } }
            .map { it.key }
        val day = nearestOccurrence(days, near, event.startDate)
        return RuleOutput(day, loadedEvents[day]?.firstOrNull { it.id == event.id }?.tick)
    }

    var selectedEventGroup by selectedEventGroupState
        private set
    var pickedShiftId by mutableStateOf(initialPickedShiftId)
        private set

    fun openEventGroup(group: EventSeries, pickShiftId: String? = null) {
        selectedEventGroup = group
        pickedShiftId = pickShiftId
        currentTab = Tab.EventGroupDetail
    }

    internal fun reloadOpenEventGroup() {
        val id = selectedEventGroup?.id ?: return
        val fresh = findRawEvent(id) ?: return
        if (selectedEventGroup?.id == id) selectedEventGroup = fresh
    }

    fun openEventGroupById(groupId: String) {
        findRawEvent(groupId)?.let { openEventGroup(it) }
    }

    private fun rereadOpenEventGroup() {
        val id = selectedEventGroup?.id ?: return
        findRawEvent(id)?.let { selectedEventGroup = it }
    }

    var rotaCodes: Map<String, String>
        get() = rotaCodesState.value
        private set(value) { rotaCodesState.value = value }

    fun setRotaCode(eventId: String, code: String) {
        // The code is stored normalised, and the map is re-read so the state matches what was
        // stored.
        repository.setRotaCode(eventId, RotaCodes.normalise(code))
        rotaCodes = repository.rotaCodes()
    }

    var rotaEntersByDay: Boolean
        get() = rotaEntersByDayState.value
        private set(value) { rotaEntersByDayState.value = value }

    fun rememberRotaEntryMode(byDay: Boolean) {
        rotaEntersByDay = byDay
        repository.setRotaEntersByDay(byDay)
    }

    fun toggleShiftOnDate(shift: EventSeries, date: LocalDate) {
        val toggled = toggledRotaRule(shift, date, shiftOccurrences(shift))
        // The toggled rule is clamped back to the shift's existing start, end and occurrence
        // limit.
        val bounded = boundRule(toggled, shift.startDate, shift.endDate, shift.occurrenceLimit)
        val updated = shift.copy(
            dslRule = bounded.dslRule,
            startDate = bounded.startDate,
            endDate = bounded.endDate,
            occurrenceLimit = bounded.occurrenceLimit,
        )
        // The update is keyed by the old start date, because bounding the toggled rule may move
        // startDate.
        repository.updateEvent(shift.startDate, shift.id, updated)
        // Alerts are re-armed and the open group is re-read before the refresh, so the group
        // detail shows the new rule.
        repository.rearmAlerts()
        rereadOpenEventGroup()
        refreshEvents()
    }
}
