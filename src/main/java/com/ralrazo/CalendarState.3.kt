package com.ralrazo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.EventRepository
import com.ralrazo.data.EventRepositoryFactory
import com.ralrazo.data.location.SavedPlacesStore
import com.ralrazo.data.location.ZonePlacesStore
import com.ralrazo.link.ScannedPayload
import com.ralrazo.models.units.Month
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class CalendarState(
    val repository: EventRepository = EventRepositoryFactory.createDefault(),
    private val clock: Clock = Clock.System,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /** Saved-place (named-location) store. */
    val savedPlaces = SavedPlacesStore()

    /** Zone places store. */
    val zonePlaces = ZonePlacesStore()

    private val scope = CoroutineScope(dispatcher)

    /** The pending debounced resync triggered by the OS calendar changing. */
    private var calendarObserverJob: Job? = null

    /**
     * React to the OS calendar changing: re-import it and reload, debounced by 500 ms so a
     * sync that touches many rows at once resyncs only once, instead of per row.
     */
    private fun onOsCalendarChanged() {
        // Cancelling restarts the 500 ms window: changes at 0 ms and 300 ms give one resync at
        // about 800 ms.
        calendarObserverJob?.cancel()
        calendarObserverJob = scope.launch {
            delay(500L)
            repository.importOsCalendar()
            refreshEvents()
        }
    }

    /** Start watching the OS calendar for outside changes, if OS-calendar sync is enabled. */
    fun startOsCalendarObserver() {
        // The enabled flag is checked only at start; turning sync off later needs
        // stopOsCalendarObserver.
        if (!osCalendarSyncEnabled) return
        repository.startOsCalendarObserver { onOsCalendarChanged() }
    }

    /**
     * Stop watching the OS calendar. Cancelling also drops any resync still waiting in the
     * debounce window.
     */
    fun stopOsCalendarObserver() {
        calendarObserverJob?.cancel()
        repository.stopOsCalendarObserver()
    }

    /**
     * Pull in whatever changed in the OS calendar. No-op when sync isn't enabled. Goes through
     * the same debounced path as the observer, so an observer that catches the change right
     * after doesn't trigger a second resync.
     */
    fun resyncOsCalendarIfEnabled() {
        if (osCalendarSyncEnabled) onOsCalendarChanged()
    }

    var today by mutableStateOf(currentDate())
        private set

    /** Re-reads the date; a selection that was on the old today follows it to the new one. */
    fun refreshToday() {
        refreshClock()
        val date = currentDate()
        if (date == today) return
        // Compared before today is overwritten, since afterwards the old date is gone.
        val selectionWasToday = selectedDate == today
        today = date
        if (selectionWasToday) updateToDate(date)
    }

    var currentTime by mutableStateOf(currentDateTime())
        private set

    fun refreshClock() {
        currentTime = currentDateTime()
    }

    /** Time left until the next minute starts, plus one second of slack. */
    fun timeUntilNextMinute(): Duration {
        val intoMinute = currentDateTime().let {
            it.second.toDuration(DurationUnit.SECONDS) + it.nanosecond.toDuration(DurationUnit.NANOSECONDS)
        }
        // At 12:00:45.5 this is 60 s - 45.5 s + 1 s = 15.5 s.
        return 60.toDuration(DurationUnit.SECONDS) - intoMinute + 1.toDuration(DurationUnit.SECONDS)
    }

    /** Time left until the next local midnight (never negative), plus one second of slack. */
    fun timeUntilTomorrow(): Duration {
        val zone = TimeZone.currentSystemDefault()
        // Based on the stored today, so if the date rolled over before refreshToday ran, this
        // midnight is already past.
        val midnight = today.plus(DatePeriod(days = 1)).atStartOfDayIn(zone)
        // A past midnight clamps to zero, giving 1 s, so a waiting caller soon refreshes.
        return (midnight - clock.now()).coerceAtLeast(Duration.ZERO) + 1.toDuration(DurationUnit.SECONDS)
    }

    private fun currentDate(): LocalDate = currentDateTime().date

    private fun currentDateTime(): LocalDateTime =
        clock.now().toLocalDateTime(TimeZone.currentSystemDefault())

    /**
     * Set from today once at construction; refreshToday doesn't move it.
     */
    var currentMonth by mutableStateOf(Month(today.monthNumber, today.year))

    var selectedDay by mutableStateOf(today.dayOfMonth)

    private var shownTab by mutableStateOf(Tab.entries.first())

    /** The tab on screen; overlay tabs don't replace the tab to return to. */
    var currentTab: Tab
        get() = shownTab
        set(tab) {
            // Leaving Default Alerts by any route drops the stored opener, so closeDefaultAlerts
            // never returns to a stale one.
            if (shownTab == Tab.DefaultAlerts && tab != Tab.DefaultAlerts) {
                defaultAlertsOpener = null
            }
            // Overlay tabs keep the previous returnTab, so closing an overlay returns to the
            // screen under it.
            if (!overlayTabs.contains(tab)) {
                returnTab = tab
            }
            shownTab = tab
        }

    var returnTab by mutableStateOf(Tab.entries.first())
        private set

    var helpGuide by mutableStateOf<String?>(null)

    /** Whether the current screen belongs to the More section, directly or under an overlay. */
    val showsMore: Boolean
        get() = isUnderMore(currentTab) || overlayTabs.contains(currentTab) && isUnderMore(returnTab)

    /** The tab that opened Default Alerts and the tab to return to when it closes. */
    private var defaultAlertsOpener: Pair<Tab, Tab>? = null

    fun openDefaultAlerts(from: Tab = shownTab) {
        // Captured before switching tabs, because the setter may overwrite returnTab.
        val opener = from to returnTab
        currentTab = Tab.DefaultAlerts
        defaultAlertsOpener = opener
    }

    /** Return to the opener of Default Alerts, or to More when it can't be shown any more. */
    fun closeDefaultAlerts() {
        // Falls back to More when no opener was stored or its tab can't be shown again, e.g. an
        // event detail whose selection has since been cleared.
        val (from, closesTo) = defaultAlertsOpener
            ?.takeIf { (from, _) -> canReturnTo(from) }
            ?: (Tab.More to Tab.More)
        // The setter may set returnTab to from when from isn't an overlay, so the stored returnTab
        // is written after it.
        currentTab = from
        returnTab = closesTo
    }

    private fun canReturnTo(tab: Tab): Boolean = when (tab) {
        Tab.EventDetail -> selectedEventDetail != null
        Tab.InnerEventDetail -> selectedInnerEventDetail != null
        Tab.DefaultAlerts -> false
        else -> true
    }

    var showDefaultAlertsIntro by mutableStateOf(false)
        private set

    fun finishDefaultAlertsIntro() {
        repository.setDefaultAlertsIntroduced(true)
        showDefaultAlertsIntro = false
    }

    var calendarViewMode by mutableStateOf(CalendarViewMode.entries.first())

    var plannerAlign by mutableStateOf(PlannerAlign.entries.first())

    var yearSearchQuery by mutableStateOf("")

    /** Whether the home-screen day column is tucked out of view. */
    var dayRailHidden by mutableStateOf(false)

    /** The date shown in the day sheet, or null when it's closed. */
    var daySheetDate by mutableStateOf<LocalDate?>(null)

    /** Whether the day sheet's scrim covers the app bar too. */
    var daySheetScrimOverHeader by mutableStateOf(false)

    internal var viewSwitchThumb = 0f

    /** A scanned code waiting to be handled. */
    var pendingScannedCode by mutableStateOf<ScannedPayload?>(null)

    /** Whether Add Event should open on its type-a-code view. */
    var typeCodeOnArrival by mutableStateOf(false)

    /** Bumped so the UI re-reads the stored app defaults. */
    var appDefaultsRevision by mutableStateOf(0)
}
