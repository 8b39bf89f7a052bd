package com.ralrazo.ui.components.inputs

import androidx.compose.material3.RadioButton
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.data.location.LocalSavedPlaces
import com.ralrazo.data.location.LocalZonePlaces
import com.ralrazo.data.location.Location
import com.ralrazo.data.location.TimeZoneBoundariesLoader
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.data_classes.formatMaxDuration
import com.ralrazo.location.GeoLocation
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.TimeZoneBoundaries
import com.ralrazo.ui.adaptive.isPointerShell
import com.ralrazo.ui.calendar.LocalClockZone
import com.ralrazo.ui.calendar.clockChangeOn
import com.ralrazo.ui.calendar.repeatedHour
import com.ralrazo.ui.calendar.passOffsets
import com.ralrazo.ui.new_event.formatClockDigits
import com.ralrazo.ui.new_event.periodSuffixOrNull
import com.ralrazo.ui.new_event.saidZone
import com.ralrazo.data.location.HomeRegion
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.isPm
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.location.ZonePlacesStore
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.LocalTimePickerClock
import com.ralrazo.ui.TimePickerClock
import com.ralrazo.ui.adaptive.TextButton
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.calendar.localClockZone
import com.ralrazo.ui.localTimePickerClock
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.offsetAt
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.dialog_cancel
import obnotor.composeapp.generated.resources.dialog_select
import obnotor.composeapp.generated.resources.paired_other_label
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Standard M3 stock timepicker dial diameter. */
private val StockDialSize: Dp = Dp(256f)

/** Width of the band the sunrise ring draws on the dial's rim. */
private val SunlightRingHelpBand: Dp = Dp(14f)

/** Width of the zone-border band. */
private val ZoneBorderHelpBand: Dp = Dp(28f)

/**
 * A time/days picker dialog. On a pointer shell it shows a [TimePopover]; otherwise the dial dialog.
 *
 * @param initialTime The time to display initially
 * @param initialDayOffset The day offset to display initially
 * @param onDismissRequest Callback when the dialog is dismissed
 * @param onTimeSelected Callback when a time is selected (confirmed), provides TimeWithDays
 * @param maxDuration The maximum duration allowed for the event
 * @param endsAfter If set, the end time must be after this start time
 * @param date The date this time belongs to; with a location, the dial shows that day's sunlight.
 * @param onAnchorResolved Reports the resolved anchor.
 */
@Composable
fun EventTimePickerDialog(
    initialTime: LocalTime,
    initialDayOffset: Int = 0,
    // DONT_ALLOW_DAYS shows no day arrows.
    dayOffsetMode: DayOffsetMode = DayOffsetMode.DONT_ALLOW_DAYS,
    onDismissRequest: () -> Unit,
    onTimeSelected: (TimeWithDays) -> Unit,
    maxDuration: Duration = Duration.maxDuration(),
    endsAfter: LocalTime? = null,
    date: LocalDate? = null,
    // Reports the resolved anchor; does nothing by default.
    onAnchorResolved: (DateTimeAnchor) -> Unit = {},
    // Which end of the event this picks.
    isStart: Boolean = true,
    // The anchor being edited, if any; its zone is used when no other zone is given.
    initialAnchor: DateTimeAnchor? = null,
    // The place the time belongs to, used for the day's sunlight.
    location: Location? = null,
    // Optional zone to pick the time in.
    otherZone: TimeZone? = null
) {
    // The clock's own zone.
    val viewZone = LocalClockZone.current
    // An explicit zone wins over the zone said by the anchor being edited.
    val zone = otherZone ?: initialAnchor?.let(DateTimeAnchor::saidZone)
    // Only a zone other than the clock's counts as picking elsewhere.
    val pickingElsewhere = zone?.takeIf { it != viewZone }
    // The repeated-hour check below uses the clock's zone, so a date only counts while picking in
    // that zone; picking elsewhere leaves the hour unmarked.
    val anchorDate = if (pickingElsewhere == null) date else null
    // A repeated hour on the date's clock change in the clock's zone, with the offsets of its two passes.
    val ambiguousHour = anchorDate?.let {
        // No clock change on this date means no ambiguous hour.
        val change = clockChangeOn(it, viewZone) ?: return@let null
        // A change that repeats no hour leaves nothing to disambiguate.
        val hour = change.repeatedHour ?: return@let null
        // Without the offsets of both passes the two readings can't be told apart, so the hour is
        // left unmarked.
        val passes = change.passOffsets(viewZone) ?: return@let null
        AmbiguousHour(hour, it, passes.first, passes.second, change.atMinute)
    }

    // Pointer shells get a compact popover instead of the dial.
    if (isPointerShell()) {
        TimePopover(
            initialTime = initialTime,
            initialDayOffset = initialDayOffset,
            dayOffsetMode = dayOffsetMode,
            maxDayOffset = maxDuration.days,
            endsAfter = endsAfter,
            onDismissRequest = onDismissRequest,
            onTimeSelected = onTimeSelected,
            ambiguousHour = ambiguousHour,
            onAnchorResolved = onAnchorResolved,
            initialAnchor = initialAnchor,
        )
        // Return so the dial dialog isn't composed under the popover.
        return
    }

    // Sunlight is only worked out on the dial path; the popover has no sunlight ring.
    val sunlight = rememberDaySunlight(location, date)
    // Passes null rather than the clock's own zone when the picked zone matches it.
    AmbiguousHourTimeDialog(
        initialTime = initialTime,
        initialDayOffset = initialDayOffset,
        dayOffsetMode = dayOffsetMode,
        maxDuration = maxDuration,
        endsAfter = endsAfter,
        ambiguousHour = ambiguousHour,
        onDismissRequest = onDismissRequest,
        onTimeSelected = onTimeSelected,
        onAnchorResolved = onAnchorResolved,
        initialAnchor = initialAnchor,
        sunlight = sunlight,
        date = date,
        openingZone = pickingElsewhere,
    )
}

/** The border key's target: the place pinned for the zone (home when [isHome]) if it has coordinates, else the middle of the zone's boundaries, or a cold-start point for the zone. */
@Composable
private fun borderPlace(zone: TimeZone, isHome: Boolean, boundariesReady: Boolean): BorderPlace {
    // Home uses the saved home place; any other zone uses the place pinned for its id.
    val pinned = if (isHome) LocalSavedPlaces.current.home?.location else LocalZonePlaces.current.placeFor(zone.id)
    val geo = pinned?.geo
    // A pinned place without coordinates falls through to the zone middle. The label keeps the
    // first two comma parts, so "A, B, C" becomes "A, B".
    if (pinned != null && geo != null) return BorderPlace(geo, pinned.displayText.split(", ").take(2).joinToString(", "))
    val center = if (boundariesReady) TimeZoneBoundaries.middleOf(zone.id) else null
    // The boundary middle comes as longitude then latitude, while GeoLocation takes latitude
    // first. Unready boundaries or an unknown middle fall back to the cold-start point.
    val start = center?.let { (longitude, latitude) -> GeoLocation(latitude, longitude) } ?: HomeRegion.coldStart(zone.id)
    return BorderPlace(start, "the middle of ${zoneCity(zone.id)}'s time zone")
}

@Composable
private fun OrdinaryTimeDialog(
    initialTime: LocalTime,
    initialDayOffset: Int,
    dayOffsetMode: DayOffsetMode,
    maxDuration: Duration?,
    onDismissRequest: () -> Unit,
    onTimeSelected: (TimeWithDays) -> Unit,
) {
    val clock = LocalTimePickerClock.current
    // The saver reduces the picker state to plain values so the chosen time survives recreation.
    // The clock's 12-hour setting is applied only on first creation; a restored state keeps its
    // saved mode.
    val timePickerState = rememberSaveable(saver = TimePickerStateHolderSaver) {
        mutableStateOf(
            TimePickerState(
                initialHour = initialTime.hour,
                initialMinute = initialTime.minute,
                is24Hour = !clock.uses12Hour,
            ),
        )
    }

    // Forces the starting offset into the mode's allowed range, e.g. -1 becomes 0 under
    // ALLOW_PLUS_DAYS.
    val initialClampedDay = when (dayOffsetMode) {
        DayOffsetMode.ALLOW_PLUS_DAYS -> initialDayOffset.coerceAtLeast(0)
        DayOffsetMode.ALLOW_MINUS_DAYS -> initialDayOffset.coerceAtMost(0)
        DayOffsetMode.ALLOW_BOTH_DAYS -> initialDayOffset
        DayOffsetMode.DONT_ALLOW_DAYS -> 0
    }
    // Saved with no key, so later changes to initialDayOffset or dayOffsetMode don't reset it, and
    // it survives recreation like the time.
    val dayOffset = rememberSaveable { mutableIntStateOf(initialClampedDay) }

    CalendarPickerTheme {
        AlertDialog(
            onDismissRequest = onDismissRequest,
            title = { Text("Pick a Time") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (dayOffsetMode != DayOffsetMode.DONT_ALLOW_DAYS) {
                        DayOffsetPicker(
                            dayOffset = dayOffset.intValue,
                            dayOffsetMode = dayOffsetMode,
                            onDayOffsetChange = { dayOffset.intValue = it },
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }
                    TimePicker(state = timePickerState.value)
                    if (maxDuration != null) {
                        Text(
                            text = "At most ${maxDuration.formatMaxDuration()}",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onTimeSelected(
                        TimeWithDays(
                            time = LocalTime(
                                hour = timePickerState.value.hour,
                                minute = timePickerState.value.minute,
                            ),
                            daysOffset = dayOffset.intValue,
                        ),
                    )
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = onDismissRequest) { Text("Cancel") } },
        )
    }
}

/**
 * Restore reads by position, so the save list must stay in hour, minute, is24hour order. Only
 * these three values survive; the restored state is built fresh from them.
 */
private val TimePickerStateHolderSaver: Saver<MutableState<TimePickerState>, List<Any>> =
    Saver(
        save = { listOf(it.value.hour, it.value.minute, it.value.is24hour) },
        restore = { saved ->
            mutableStateOf(
                TimePickerState(
                    initialHour = saved[0] as Int,
                    initialMinute = saved[1] as Int,
                    is24Hour = saved[2] as Boolean,
                ),
            )
        },
    )

/** Wraps the dial with help targets: the whole frame for the ring or zone
 *  border (when [ring] is set), and an inset area for the dial itself. */
@Composable
private fun DialHelpTargets(
    ring: Boolean,
    zoneBorder: Boolean,
    dial: @Composable () -> Unit,
) {
    // The zone border wins over the ring when both are set; [ring] alone decides whether the outer
    // target is applied.
    val ringKey = if (zoneBorder) "time.border" else "time.ring"
    val band = if (zoneBorder) ZoneBorderHelpBand else SunlightRingHelpBand
    Box(
        modifier = if (ring) Modifier.helpTopic(ringKey) else Modifier,
        contentAlignment = Alignment.Center,
    ) {
        dial()
        // Drawn after the dial so it sits on top; matchParentSize keeps it from changing the
        // frame's size. The band inset leaves the outer edge to the ring or border topic.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(if (ring) band else 0.dp)
                .helpTopic("time.dial"),
        )
    }
}

/** The 24h | AM | PM segment control for the picker's clock mode. */
@Composable
private fun ClockPill(state: TimePickerState, onSegmentPicked: (ClockSegment) -> Unit) {
    // Segment order in ClockSegment.entries sets both the labels and the selected index.
    SegmentedPill(
        options = ClockSegment.entries.map { it.label },
        selectedIndex = state.clockSegment().ordinal,
        onSelectionChange = remember(onSegmentPicked) { { i: Int -> onSegmentPicked(ClockSegment.entries[i]) } },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * 24h is checked first, so isPm has no effect in 24-hour mode.
 */
private fun TimePickerState.clockSegment(): ClockSegment = when {
    is24hour -> ClockSegment.TwentyFourHour
    isPm -> ClockSegment.Pm
    else -> ClockSegment.Am
}

/** Rebuilds the state in the given clock segment, keeping the minute and
 *  the hour's position within its twelve-hour period. */
private fun TimePickerState.showing(segment: ClockSegment): TimePickerState {
    // Example: hour 15 gives 3 for Am and 15 for Pm; hour 0 gives 12 for Pm. The 24h segment keeps
    // the hour unchanged.
    val hour = when (segment) {
        ClockSegment.TwentyFourHour -> this.hour
        ClockSegment.Am -> this.hour % 12
        ClockSegment.Pm -> this.hour % 12 + 12
    }
    return TimePickerState(
        initialHour = hour,
        initialMinute = minute,
        is24Hour = segment == ClockSegment.TwentyFourHour,
    )
}

@Composable
private fun AmbiguousHourTimeDialog(
    initialTime: LocalTime,
    initialDayOffset: Int,
    dayOffsetMode: DayOffsetMode,
    maxDuration: Duration,
    endsAfter: LocalTime?,
    ambiguousHour: AmbiguousHour?,
    onDismissRequest: () -> Unit,
    onTimeSelected: (TimeWithDays) -> Unit,
    onAnchorResolved: (DateTimeAnchor) -> Unit,
    initialAnchor: DateTimeAnchor? = null,
    sunlight: DaySunlight? = null,
    date: LocalDate? = null,
    openingZone: TimeZone? = null,
) {
    val clock: TimePickerClock =
        localTimePickerClock.current
    // The starting offset is kept within the signs the mode allows, so -1 under ALLOW_PLUS_DAYS
    // becomes 0.
    val clampedInitial = when (dayOffsetMode) {
        DayOffsetMode.ALLOW_PLUS_DAYS -> initialDayOffset.coerceAtLeast(0)
        DayOffsetMode.ALLOW_MINUS_DAYS -> initialDayOffset.coerceAtMost(0)
        DayOffsetMode.ALLOW_BOTH_DAYS -> initialDayOffset
        DayOffsetMode.DONT_ALLOW_DAYS -> 0
    }

    val dayOffsetState = rememberSaveable { mutableIntStateOf(clampedInitial) }
    var dayOffset by dayOffsetState
    val home = localClockZone.current
    val day = remember(date, home) { date ?: Clock.System.todayIn(home) }
    // The zone this opens in, the moment restated there, with its date so a shift past midnight counts.
    val opening = remember {
        // With home at UTC, 23:00 opened in a UTC+2 zone reads 01:00 on the next day. The time
        // fills the dial and the date sets the starting day shift.
        openingZone?.let { LocalDateTime(day, initialTime).toInstant(home).toLocalDateTime(it) }
    }
    val saver = timeEntryStateSaver(dayOffsetMode, maxDuration.days, endsAfter, clock)
    val entry = rememberSaveable(saver = saver) {
        val time = opening?.time ?: initialTime
        val offset = clampedInitial
        // Without an ambiguous hour, or when the anchor gives no pass, the first pass is used.
        val pass = if (ambiguousHour == null) RepeatedHourPass.First
        else ambiguousHour.initialPassOf(initialAnchor)
        TimeEntryState(time, offset, dayOffsetMode, maxDuration.days, endsAfter, clock, pass)
    }
    // The other zone's id; starts as the opening zone, if any, and survives recreation.
    var otherZoneId by rememberSaveable { mutableStateOf(openingZone?.id) }
    // While switched, the dial shows the home zone.
    val switchedState = rememberSaveable { mutableStateOf(false) }
    var switched by switchedState
    // Whole days from the day opened to the date shown on the dial.
    var shownDayShift by rememberSaveable {
        // In the UTC+2 case the dial shows day+1, so this starts at 1. Without an opening zone it
        // is 0.
        mutableIntStateOf(opening?.let { day.daysUntil(it.date) } ?: 0)
    }
    val choosingZoneState = remember { mutableStateOf(false) }
    var choosingZone by choosingZoneState
    val zonePlaces = LocalZonePlaces.current
    var boundariesReady by remember { mutableStateOf(false) }
    // Loads the zone boundaries off the main thread once another zone is shown; a failed load still counts as done.
    LaunchedEffect(otherZoneId) {
        if (otherZoneId != null && !boundariesReady) {
            // Failures are swallowed and boundariesReady is set anyway. Because that flag is not
            // saved, the load runs again after recreation.
            runCatching { withContext(Dispatchers.Default) { TimeZoneBoundariesLoader.ensureInitialised() } }
            boundariesReady = true
        }
    }
    // Without another zone there is no overlay.
    val otherZone = otherZoneId?.let { TimeZone.of(it) }
    // The other zone is shown unless switched. With no other zone the home zone is shown.
    val shownZone = if (otherZone != null && !switched) otherZone else home
    val onDay = day.plus(shownDayShift, DateTimeUnit.DAY)
    // The dial's hour and minute are read in the shown zone, on the opening day moved by
    // shownDayShift.
    val shownInstant = LocalDateTime(onDay, LocalTime(entry.hour, entry.minute)).toInstant(shownZone)

    // Puts the same instant on the dial as read in the given zone, with the shown date following it.
    fun showOn(zone: TimeZone) {
        val moment = shownInstant.toLocalDateTime(zone)
        entry.showTime(moment.time)
        shownDayShift = day.daysUntil(moment.date)
    }

    val view = otherZone?.let { from ->
        val border = if (switched) from else home
        val place = borderPlace(border, !switched, boundariesReady)
        // The border offset is in minutes, border minus shown. A border at +05:30 against a shown
        // zone at +00:00 gives (19800 - 0) / 60 = 330.
        OtherZoneView(
            day,
            shownZone,
            border,
            onDay,
            shownInstant,
            ZoneBorder(
                (border.offsetAt(shownInstant).totalSeconds - shownZone.offsetAt(shownInstant).totalSeconds) / 60,
                clock.uses12Hour,
                rememberDaySunlight(place.point.latitude, place.point.longitude, shownZone, onDay, 1),
            ),
            place.label,
        )
    }
    // The shape preserving switch: keeps the instant, so the zone offsets and the dial's date follow.
    val switchClocks = {
        if (view != null) {
            // The border zone is read before switched flips, because showOn restates shownInstant,
            // which was computed in the zone shown before the toggle.
            showOn(view.borderZone)
            switched = !switched
        }
    }
    // Commits a picked zone and shows the instant the entry reads in it.
    val pickZone = { pick: ZoneChoice ->
        choosingZone = false
        // Leave the switched reading before taking the new zone.
        if (switched) {
            // Both showOn calls read the same shownInstant from this composition, so the moment
            // stays fixed while the dial moves to the new zone.
            showOn(home)
            switched = false
        }
        val zone = TimeZone.of(pick.zoneId)
        // A place is remembered only when the choice carries one and the zone differs from home.
        if (pick.place != null && zone != home) zonePlaces.remember(zone.id, pick.place)
        showOn(zone)
        otherZoneId = zone.id
    }
    // The least end offset always uses the home reading, whichever zone the dial shows.
    val leastOffset = leastEndOffset(
        end = shownInstant.toLocalDateTime(home).time,
        start = endsAfter,
    )
    val shownOffset = if (dayOffsetMode == DayOffsetMode.DONT_ALLOW_DAYS) 0
    else shownEndOffset(dayOffset, leastOffset)
    // The result is in home time. Its offset adds the days between the opening day and the home
    // date of the instant. With shownOffset 0 and the instant falling on the next home day, it is
    // 1.
    val top = {
        val here = shownInstant.toLocalDateTime(home)
        TimeWithDays(
            here.time,
            if (dayOffsetMode == DayOffsetMode.DONT_ALLOW_DAYS) 0
            else shownOffset + day.daysUntil(here.date),
        )
    }
    val anchor = {
        if (otherZone == null) entry.anchor(ambiguousHour) else {
            val here = shownInstant.toLocalDateTime(home)
            DateTimeAnchor(
                date = here.date,
                userTime = here.time,
                userTimeZone = otherZone.id,
                inputTime = shownInstant.toLocalDateTime(otherZone).time,
                inputTimeZone = otherZone.id,
                inputTimeZoneSaid = zoneDesignation(otherZone, shownInstant),
                originalUTC = shownInstant,
            )
        }
    }
    if (choosingZone) {
        // The lambda is remembered so the sheet gets the same instance on each recomposition.
        val dismissZones = remember { { choosingZone = false } }
        TimeZoneSheet(
            home = home,
            otherZone = otherZone ?: home,
            instant = shownInstant,
            use12Hour = clock.uses12Hour,
            onDismissRequest = dismissZones,
            onPick = pickZone,
        )
    }
    CalendarPickerTheme {
        // The footer holds the zone controls and the buttons; the dial draws the other zone's
        // border when one is shown, else the day's sunlight.
        AmbiguousHourDialog(
            onDismissRequest = onDismissRequest,
            view = view,
            entry = entry,
            clock = clock,
            dayOffsetMode = dayOffsetMode,
            switched = switchedState,
            sunlight = sunlight,
            title = {
                AmbiguousHourTimeDialogContent(
                    view, switchClocks, onDismissRequest, onAnchorResolved, anchor, onTimeSelected, top,
                    switchedState, choosingZoneState, ambiguousHour, entry, home,
                )
            },
            dial = {
                CanvasAmbiguousHourTimePicker(
                    entry = entry,
                    sunlight = sunlight,
                    ambiguousHour = ambiguousHour,
                    zoneBorder = view?.border,
                )
            },
            dayOffsetSection = {
                AmbiguousHourDayOffset(shownOffset, maxDuration, dayOffsetMode, leastOffset, dayOffsetState)
            },
        )
    }
}

/**
 * The dial of the ambiguous-hour dialog: picks hours then minutes on a canvas clock face. On a
 * day whose clock goes back, the repeated hour shows both its passes, each in its own colour, and
 * picking one sets the pass the entry means. The rim shows [sunlight], or the other zone's hours
 * when [zoneBorder] is given.
 */
@Composable
private fun CanvasAmbiguousHourTimePicker(
    entry: TimeEntryState,
    sunlight: DaySunlight?,
    ambiguousHour: AmbiguousHour?,
    zoneBorder: ZoneBorder? = null,
) {
    TimeDial(
        hour = entry.hour,
        minute = entry.minute,
        unit = entry.unit,
        mode = entry.mode,
        onPick = entry::pick,
        onRelease = entry::release,
        repeatedHour = ambiguousHour?.hour,
        pass = entry.repeatedHourPass,
        onPassChange = entry::pickPass,
        sizeDp = StockDialSize,
        sunlight = sunlight,
        zoneBorder = zoneBorder,
    )
}

// Footer of the time picker: the swap button, the zone names,
// the optional sunlight note and the caller's buttons.
@Composable private fun ZoneFooter(
    dialZone: TimeZone,
    borderZone: TimeZone,
    sunlightNote: String?,
    onSwitch: () -> Unit,
    onChooseZone: () -> Unit,
    buttons: @Composable () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .helpTopic("time.swap")
                    .border(1.dp, colors.accent, CircleShape)
                    .clickable(onClick = onSwitch)
                    .testTag("SwitchClocks"),
                contentAlignment = Alignment.Center,
            ) {
                // The box has no text, so this description is what accessibility services read for
                // the swap button.
                Icon(
                    imageVector = Icons.Outlined.SwapVert,
                    contentDescription = "Switch clocks",
                    tint = colors.accent,
                    modifier = Modifier.size(16.dp),
                )
            }
            Spacer(Modifier.width(8.dp))
            // The weight makes this column take whatever width remains after the 30dp button and
            // the 8dp gap, so the button never shrinks.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = dialZone.id,
                    color = colors.text,
                    fontSize = 11.5.sp,
                    fontFamily = font,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .helpTopic("time.zone")
                        .clickable(onClick = onChooseZone)
                        .testTag("ChooseZone"),
                )
                // This opens the same zone chooser as the line above, but only the first line has
                // the "ChooseZone" tag, so tests find that tag on one node.
                Text(
                    text = "Border: ${borderZone.id}",
                    color = colors.muted,
                    fontSize = 11.5.sp,
                    fontFamily = font,
                    modifier = Modifier
                        .helpTopic("time.zone")
                        .clickable(onClick = onChooseZone),
                )
                // The spacer sits inside the check so that no 2dp gap is left when there is no
                // sunlight note.
                if (sunlightNote != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = "Border sunlight at $sunlightNote",
                        color = colors.faint,
                        fontSize = 10.5.sp,
                        fontFamily = font,
                        modifier = Modifier.testTag("BorderSunlightNote"),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // CenterEnd puts the caller's buttons at the end edge, which is the right side in
        // left-to-right layouts and the left side in right-to-left ones.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            buttons()
        }
    }
}

// Restoring rebuilds the entry state with the picker settings it was created with.
private fun timeEntryStateSaver(
    offsetMode: DayOffsetMode,
    maxOffset: Int,
    endsAfter: LocalTime?,
    clock: TimePickerClock,
): Saver<TimeEntryState, List<Any>> = Saver(
    save = { timeEntryStateSave(it) },
    restore = { saved ->
        timeEntryStateRestore(offsetMode, maxOffset, endsAfter, clock, saved)
    },
)

@Preview
@Composable
private fun EventTimePickerDialog_Preview() {
    EventTimePickerDialog(
        initialTime = LocalTime(hour = 9, minute = 30),
        onDismissRequest = {},
        onTimeSelected = {},
    )
}

@Preview
@Composable
private fun EventTimePickerDialog_WithDayOffset_Preview() {
    // Starts one day ahead, within a three-day limit, with day offsets allowed.
    EventTimePickerDialog(
        initialTime = LocalTime(hour = 14, minute = 45),
        initialDayOffset = 1,
        dayOffsetMode = DayOffsetMode.ALLOW_PLUS_DAYS,
        maxDuration = Duration.fromDays(3),
        onDismissRequest = {},
        onTimeSelected = {},
    )
}

@Preview
@Composable
private fun EventTimePickerDialog_TwelveHour_Preview() {
    // Reuses the 9:30 preview under a different clock supplied through LocalTimePickerClock.
    CompositionLocalProvider(LocalTimePickerClock provides TimePickerClock(true)) {
        EventTimePickerDialog_Preview()
    }
}

@Preview
@Composable
private fun EventTimePickerDialog_ClocksBack_Preview() {
    EventTimePickerDialog(
        initialTime = LocalTime(hour = 1, minute = 0),
        date = LocalDate(2026, 10, 25),
        onDismissRequest = {},
        onTimeSelected = {},
    )
}

private fun confirmOrdinaryTime(
    onTimeSelected: (TimeWithDays) -> Unit,
    dayOffsetMode: DayOffsetMode,
    timePickerState: MutableState<TimePickerState>,
    dayOffset: MutableIntState,
) {
    // The picker's hour and minute become a TimeWithDays; with DONT_ALLOW_DAYS the offset is
    // always sent as 0, so a leftover offset never leaks into the result.
    onTimeSelected(
        TimeWithDays(
            LocalTime(timePickerState.value.hour, timePickerState.value.minute),
            // The day offset only counts when the mode allows days.
            if (dayOffsetMode == DayOffsetMode.DONT_ALLOW_DAYS) 0 else dayOffset.intValue,
        )
    )
}

private fun selectOrdinarySegment(timePickerState: MutableState<TimePickerState>, segment: ClockSegment) {
    // Assigns a new state value rather than changing the old one, so readers of timePickerState
    // see the segment switch.
    timePickerState.value = timePickerState.value.showing(segment)
}

private fun onOrdinaryDayOffsetChanged(dayOffset: MutableIntState, value: Int) {
    dayOffset.intValue = value
}

@Composable
private fun OrdinaryTimeDialogConfirmButton(
    onTimeSelected: (TimeWithDays) -> Unit,
    timePickerState: MutableState<TimePickerState>,
    dayOffsetMode: DayOffsetMode,
    dayOffset: MutableIntState,
) {
    // The offset is read from dayOffset when clicked, not when the lambda is remembered, so the
    // latest value is sent without rebuilding the callback.
    TextButton(
        onClick = remember(onTimeSelected, timePickerState, dayOffsetMode) {
            { confirmOrdinaryTime(onTimeSelected, dayOffsetMode, timePickerState, dayOffset) }
        },
    ) {
        Text("OK")
    }
}

@Composable
private fun OrdinaryTimeDialogDismissButton(onDismissRequest: () -> Unit) {
    TextButton(onClick = onDismissRequest) {
        Text("Cancel")
    }
}

@Composable
private fun OrdinaryTimeDialogPicker(
    timePickerState: MutableState<TimePickerState>,
    dayOffsetMode: DayOffsetMode,
    maxDuration: Duration,
    dayOffset: MutableIntState
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Reading .value during composition subscribes this column, so assigning a different
        // TimePickerState recomposes both the pill and the picker.
        val state = readTimePickerState(timePickerState)
        // Keyed on the holder, so the callback keeps the same instance across recompositions and
        // is rebuilt only when another MutableState is passed in.
        ClockPill(
            state = state,
            onSegmentPicked = remember(timePickerState) {
                { segment: ClockSegment -> selectOrdinarySegment(timePickerState, segment) }
            }
        )

        Spacer(Modifier.height(16.dp))
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Within one composition this returns the same object as state above.
            TimePicker(state = readTimePickerState(timePickerState))
        }
        // Hidden when day offsets aren't allowed.
        if (dayOffsetMode != DayOffsetMode.DONT_ALLOW_DAYS) {
            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(16.dp))
            val dayOffsetValue = readDayOffset(dayOffset)
            // The offset range is capped at the whole days of maxDuration.
            DayOffsetPicker(
                dayOffset = dayOffsetValue,
                maxDayOffset = maxDuration.days,
                dayOffsetMode = dayOffsetMode,
                onDayOffsetChange = remember { { newOffset: Int -> onOrdinaryDayOffsetChanged(dayOffset, newOffset) } }
            )
        }
    }
}

@Composable
private fun OrdinaryTimeDialogContent(
    onDismissRequest: () -> Unit,
    onTimeSelected: (TimeWithDays) -> Unit,
    timePickerState: MutableState<TimePickerState>,
    dayOffsetMode: DayOffsetMode,
    dayOffset: MutableIntState,
    maxDuration: Duration,
) {
    // The confirm button gets the state holders rather than their values, so it reads the current
    // time and offset when pressed.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            OrdinaryTimeDialogConfirmButton(
                onTimeSelected = onTimeSelected,
                timePickerState = timePickerState,
                dayOffsetMode = dayOffsetMode,
                dayOffset = dayOffset,
            )
        },
        dismissButton = {
            OrdinaryTimeDialogDismissButton(onDismissRequest = onDismissRequest)
        },
        text = {
            OrdinaryTimeDialogPicker(
                timePickerState = timePickerState,
                dayOffsetMode = dayOffsetMode,
                maxDuration = maxDuration,
                dayOffset = dayOffset,
            )
        },
    )
}

// Accessors for the dialog's time and day-offset state.
private fun readTimePickerState(timePickerState: MutableState<TimePickerState>): TimePickerState =
    timePickerState.value

private fun writeTimePickerState(
    timePickerState: MutableState<TimePickerState>,
    state: TimePickerState
) {
    timePickerState.value = state
}

private fun readDayOffset(dayOffset: MutableIntState): Int = dayOffset.intValue

private fun writeDayOffset(dayOffset: MutableIntState, value: Int) {
    // The readDayOffset call in the picker reads this value during composition, so a write here
    // recomposes the offset section.
    dayOffset.intValue = value
}

@Composable
private fun ordinaryTimeDialogBody(
    onDismissRequest: () -> Unit,
    onTimeSelected: (TimeWithDays) -> Unit,
    timePickerState: MutableState<TimePickerState>,
    dayOffsetMode: DayOffsetMode,
    dayOffset: MutableIntState,
    maxDuration: Duration
) {
    // Text inside the dialog cannot be selected, even when an enclosing selection container is
    // present.
    DisableSelection {
        OrdinaryTimeDialogContent(
            onDismissRequest,
            onTimeSelected,
            timePickerState,
            dayOffsetMode,
            dayOffset,
            maxDuration
        )
    }
}

/**
 * The index must lie within ClockSegment.entries, or the lookup throws IndexOutOfBoundsException.
 */
private fun pickClockSegmentAt(onSegmentPicked: (ClockSegment) -> Unit, index: Int) {
    onSegmentPicked(
        com.ralrazo.ui.components.inputs.ClockSegment.entries[index]
    )
}

private fun applyZoneChoice(
    home: TimeZone,
    zonePlaces: ZonePlacesStore,
    instant: Instant,
    day: LocalDate,
    entry: TimeEntryState,
    shownDayShift: MutableIntState,
    otherZoneId: MutableState<String?>,
    switched: MutableState<Boolean>,
    choosingZone: MutableState<Boolean>,
    choice: com.ralrazo.ui.components.inputs.ZoneChoice
) {
    val picked = TimeZone.of(choice.zoneId)
    // A place is remembered only when the choice carries one and the zone differs from home.
    if (choice.place != null && picked != home) zonePlaces.remember(picked.id, choice.place)
    ambiguousHourTimeDialogShowOn(
        instant,
        day,
        entry,
        shownDayShift,
        picked
    )
    // Picking the home zone clears the other zone to null instead of storing home's id.
    otherZoneId.value = picked.id.takeIf { picked != home }
    // Both flags are reset after the zone is applied, which leaves zone choosing.
    switched.value = false
    choosingZone.value = false
}

@Composable
private fun ambiguousHourTimeDialogButtons(
    onDismissRequest: () -> Unit,
    onAnchorResolved: (DateTimeAnchor) -> Unit,
    anchor: () -> DateTimeAnchor?,
    onTimeSelected: (TimeWithDays) -> Unit,
    result: () -> TimeWithDays
) {
    Row(
        modifier = Modifier.helpTopic("time.buttons"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = onDismissRequest) {
            Text("Cancel")
        }
        // The click handler is remembered against all four callbacks, so it is rebuilt only when
        // one of them changes.
        TextButton(onClick = remember(onAnchorResolved, anchor, onTimeSelected, result) {
            {
                // The anchor is reported before the selected time, and both are read at click time
                // rather than when the button is composed.
                anchor()?.let(onAnchorResolved)
                onTimeSelected(result())
            }
        }) {
            Text("OK")
        }
    }
}

@Composable
private fun ambiguousHourTimeDialogDial(
    entry: TimeEntryState,
    ambiguousHour: AmbiguousHour?,
    sunlight: DaySunlight?,
    view: OtherZoneView?
) {
    // Each callback is remembered against entry, so the dial gets new lambdas only when entry
    // itself changes.
    TimeDial(
        hour = entry.hour,
        minute = entry.minute,
        unit = entry.unit,
        mode = entry.mode,
        onPick = remember(entry) {
            { value: Int ->
                entry.pick(value)
            }
        },
        onRelease = remember(entry) {
            { entry.release() }
        },
        repeatedHour = ambiguousHour?.hour,
        pass = entry.repeatedHourPass,
        onPassChange = remember(entry) {
            { pass: RepeatedHourPass ->
                entry.pickPass(pass)
            }
        },
        sizeDp = StockDialSize,
        sunlight = sunlight,
        zoneBorder = view?.border
    )
}

private fun ambiguousHourTimeDialogDayOffset(dayOffset: MutableIntState, value: Int) {
    dayOffset.intValue = value
}

@Composable
private fun AmbiguousHourDayOffset(
    shownOffset: Int,
    maxDuration: Duration,
    dayOffsetMode: DayOffsetMode,
    leastOffset: Int,
    dayOffset: MutableIntState,
) {
    // The picker displays shownOffset, but each change is written straight into dayOffset, so the
    // caller's state holds the chosen offset.
    DayOffsetPicker(
        dayOffset = shownOffset,
        maxDayOffset = maxDuration.days,
        dayOffsetMode = dayOffsetMode,
        onDayOffsetChange = { dayOffset.intValue = it },
        modifier = Modifier.helpTopic("time.day-offset"),
        leastDayOffset = leastOffset,
    )
}

/** The dialog's footer: the zone footer when another zone is shown, else a zone control row with the buttons. */
@Composable
private fun AmbiguousHourTimeDialogContent(
    view: OtherZoneView?,
    switchClocks: () -> Unit,
    onDismissRequest: () -> Unit,
    onAnchorResolved: (DateTimeAnchor) -> Unit,
    anchor: () -> DateTimeAnchor?,
    onTimeSelected: (TimeWithDays) -> Unit,
    result: () -> TimeWithDays,
    switched: MutableState<Boolean>,
    choosingZone: MutableState<Boolean>,
    ambiguousHour: AmbiguousHour?,
    entry: TimeEntryState,
    home: TimeZone,
) {
    // Built once as a lambda so both footer branches place the same buttons with the same
    // callbacks.
    val buttons: @Composable () -> Unit = {
        ambiguousHourTimeDialogButtons(onDismissRequest, onAnchorResolved, anchor, onTimeSelected, result)
    }
    if (view != null) {
        ZoneFooter(
            dialZone = view.dialZone,
            borderZone = view.borderZone,
            sunlightNote = view.placeLabel.takeIf { switched.value },
            onSwitch = switchClocks,
            onChooseZone = { choosingZone.value = true },
            buttons = buttons,
        )
    } else {
        // Zone control on the left, the buttons on the right: the repeated-hour key
        // when the hour is ambiguous, otherwise the home zone chip that opens the zone picker.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives this box all the width the buttons leave, which pushes the buttons
            // to the row's end.
            Box(
                modifier = Modifier.weight(1f).helpTopic("time.zone"),
                contentAlignment = Alignment.TopStart,
            ) {
                if (ambiguousHour != null) {
                    // The key gets the pass computed from the entered hour, minute and
                    // repeatedHourPass.
                    RepeatedHourKey(ambiguousHour.passAt(entry.hour, entry.minute, entry.repeatedHourPass), ambiguousHour)
                } else {
                    ZoneButton(home.id, onClick = { choosingZone.value = true })
                }
            }
            buttons()
        }
    }
}

/**
 * The ambiguous-hour time dialog: a help-enabled alert dialog whose help topics
 * include picking in another zone when [view] is shown.
 */
@Composable
private fun AmbiguousHourDialog(
    onDismissRequest: () -> Unit,
    view: OtherZoneView?,
    entry: TimeEntryState,
    clock: TimePickerClock,
    dayOffsetMode: DayOffsetMode,
    switched: MutableState<Boolean>,
    sunlight: DaySunlight?,
    title: @Composable () -> Unit,
    dial: @Composable () -> Unit,
    dayOffsetSection: @Composable () -> Unit,
) {
    HelpAlertDialog(
        onDismissRequest,
        "screen.time-picker",
        title,
        if (view != null) setOf("picking in another zone") else emptySet(),
    ) {
        AmbiguousHourDialogContent(
            entry = entry,
            view = view,
            clock = clock,
            dayOffsetMode = dayOffsetMode,
            switched = switched,
            sunlight = sunlight,
            dial = dial,
            dayOffsetSection = dayOffsetSection,
        )
    }
}

/**
 * Body of the ambiguous-hour dialog: the clock mode pill, the time readout (with
 * the other zone's clock line when one is shown), the dial and, unless days are
 * disallowed, the day offset section.
 */
@Composable
private fun AmbiguousHourDialogContent(
    entry: TimeEntryState,
    view: OtherZoneView?,
    clock: TimePickerClock,
    dayOffsetMode: DayOffsetMode,
    switched: MutableState<Boolean>,
    sunlight: DaySunlight?,
    dial: @Composable () -> Unit,
    dayOffsetSection: @Composable () -> Unit,
) {
    Column {
        // The bound reference is remembered per entry, so ClockModePill gets the same lambda
        // across recompositions and a new one only when entry changes.
        ClockModePill(entry.mode, remember(entry) { entry::changeMode })
        Spacer(Modifier.height(16.dp))
        // The readout gets a zone designation only when another zone is shown; otherwise it gets
        // null.
        TimeReadout(entry, view?.let { zoneDesignation(it.dialZone, it.instant) })
        // The spacer sits inside the check so no gap is left when there is no other zone.
        if (view != null) {
            Spacer(Modifier.height(8.dp))
            OtherClockLine(view, !switched.value, clock.uses12Hour)
        }
        Spacer(Modifier.height(36.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The ring hint applies whenever there is something around the dial
            // to explain; the zone border only when another zone is shown.
            DialHelpTargets(view != null || sunlight != null, view != null, dial)
        }
        Spacer(Modifier.height(24.dp))
        // Every mode except DONT_ALLOW_DAYS shows the day offset section.
        if (dayOffsetMode != DayOffsetMode.DONT_ALLOW_DAYS) {
            PickerSection { dayOffsetSection() }
        }
    }
}

// Shows the entry at the instant's wall time in `zone` and records how many
// days that wall time lies after `day`.
private fun ambiguousHourTimeDialogShowOn(
    instant: Instant,
    day: LocalDate,
    entry: TimeEntryState,
    shownDayShift: MutableIntState,
    zone: TimeZone
) {
    // Converts the instant to wall-clock date and time in the target zone. The date and the time
    // are then stored separately.
    val there = instant.toLocalDateTime(zone)
    // Whole days from `day` to the wall date in `zone`. For example, a wall date one day after
    // `day` gives 1, one day before gives -1, and the same date gives 0.
    shownDayShift.intValue = day.daysUntil(there.date)
    // Only the time of day goes to the entry. The date difference lives in shownDayShift.
    entry.showTime(there.time)
}

/**
 * The dialog's content of [AmbiguousHourTimeDialog], with text selection
 * disabled for the whole picker.
 */
@Composable
private fun AmbiguousHourTimeDialogBody(
    view: OtherZoneView, onDismissRequest: () -> Unit,
    switchClocks: () -> Unit, onAnchorResolved: (DateTimeAnchor) -> Unit,
    anchor: () -> DateTimeAnchor, onTimeSelected: (TimeWithDays) -> Unit,
    result: () -> TimeWithDays?, switched: MutableState<Boolean>,
    choosingZone: MutableState<Boolean>,
    ambiguousHour: AmbiguousHour, entry: TimeEntryState, home: TimeZone,
    clock: TimePickerClock, dayOffsetMode: DayOffsetMode, sunlight: DaySunlight,
    shownOffset: Int, maxDuration: Duration, leastOffset: Int,
    dayOffset: MutableIntState,
    onPickZone: (ZoneChoice) -> Unit,
) {
    // Wraps both the alert and the zone picker, so neither allows text selection.
    DisableSelection {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(),
        title = {
            // The line names the moment on the other clock; tapping it swaps which clock the dial
            // shows.
            Box(Modifier.fillMaxWidth().clickable(onClick = switchClocks)) {
                OtherClockLine(view, !switched.value, clock.uses12Hour)
            }
        },
        text = {
            AnimatedContent(targetState = switched.value, label = "zoneView") { otherShown ->
            if (otherShown) {
                // The other zone's screen asks which pass of the repeated hour is meant.
                AmbiguousHourZoneScreen(
                    ambiguousHour = ambiguousHour,
                    entry = entry,
                    zone = view.borderZone,
                    uses12Hour = clock.uses12Hour,
                )
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    DaySunlightHorizons(
                        sunlight = sunlight,
                        uses12Hour = clock.uses12Hour,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier.wrapContentWidth()
                    ) {
                        // One chip per ClockMode.
                        ClockMode.entries.forEach { mode ->
                            FilterChip(
                                selected = entry.mode == mode,
                                onClick = { entry.changeMode(mode) },
                                label = { Text(mode.label) }
                            )
                        }
                    }
                    CanvasAmbiguousHourTimePicker(
                        entry = entry,
                        sunlight = sunlight,
                        ambiguousHour = ambiguousHour,
                        zoneBorder = view.border,
                    )
                    // Offset choices share the same limits as the main dialog, shownOffset and
                    // maxDuration.
                    AmbiguousHourDayOffset(shownOffset, maxDuration, dayOffsetMode, leastOffset, dayOffset)
                }
            }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismissRequest,
                modifier = Modifier.testTag("ambiguous_cancel")
            ) { Text(stringResource(Res.string.dialog_cancel)) }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val resolved = anchor()
                    onAnchorResolved(resolved)
                    result()?.let { onTimeSelected(it) }
                },
                modifier = Modifier.testTag("ambiguous_select")
            ) { Text(stringResource(Res.string.dialog_select)) }
        }
    )
    // The zone picker is drawn alongside the alert, not inside it, so both stay under
    // DisableSelection. The picker closes once the zone is handed on.
    if (choosingZone.value) {
        TimeZonePickerDialog(
            onTimeZoneSelected = {
                onPickZone(ZoneChoice(it.id, null))
                choosingZone.value = false
            },
            onDismiss = { choosingZone.value = false },
            title = stringResource(Res.string.paired_other_label)
        )
    }
}
}

/**
 * Asks which of the two passes of the repeated hour the entered time means, on a day the clocks
 * go back in [zone]: the same clock time happens once before the change and once after, each in
 * its own offset. Picking a row sets the entry's pass.
 */
@Composable
private fun AmbiguousHourZoneScreen(
    ambiguousHour: AmbiguousHour,
    entry: TimeEntryState,
    zone: TimeZone,
    uses12Hour: Boolean,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    val time = LocalTime(entry.hour, entry.minute)
    val shown = time.formatClockDigits(uses12Hour) + (time.periodSuffixOrNull(uses12Hour)?.let { " $it" } ?: "")
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "The clocks in ${zoneCity(zone.id)} go back on ${ambiguousHour.date}, so $shown comes " +
                "round twice. Which one do you mean?",
            color = colors.text,
            fontSize = 14.sp,
            fontFamily = font,
        )
        RepeatedHourPass.entries.forEach { pass ->
            val selected = entry.repeatedHourPass == pass
            val (which, zoneLabel) = if (pass == RepeatedHourPass.First) {
                "The first time" to ambiguousHour.firstPassZone
            } else {
                "The second time" to ambiguousHour.secondPassZone
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { entry.pickPass(pass) }
                    .testTag("pass_${pass.name}")
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = selected, onClick = { entry.pickPass(pass) })
                Spacer(Modifier.width(8.dp))
                Text(
                    "$which, $shown $zoneLabel",
                    color = if (selected) colors.accent else colors.text,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    fontFamily = font,
                )
            }
        }
    }
}

/** The day's sunrise and sunset, where [sunlight] knows them. */
@Composable
private fun DaySunlightHorizons(sunlight: DaySunlight, uses12Hour: Boolean, modifier: Modifier = Modifier) {
    fun clockAt(minute: Float): String {
        val time = LocalTime(minute.toInt() / 60 % 24, minute.toInt() % 60)
        return time.formatClockDigits(uses12Hour) + (time.periodSuffixOrNull(uses12Hour)?.let { " $it" } ?: "")
    }
    val parts = listOfNotNull(
        sunlight.sunrise?.let { "Sunrise ${clockAt(it)}" },
        sunlight.sunset?.let { "Sunset ${clockAt(it)}" },
    )
    if (parts.isEmpty()) return
    Text(
        parts.joinToString(" · "),
        modifier = modifier,
        color = LocalCalendarColors.current.muted,
        fontSize = 12.sp,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
    )
}

/**
 * Field order is the saved format. Index 0 is hour, 1 minute, 2 mode name, 3 offset and 4 pass
 * name, and timeEntryStateRestore reads the same indices. Enums are stored by name, so renaming a
 * constant makes valueOf throw on restore.
 */
private fun SaverScope.timeEntryStateSave(it: TimeEntryState) =
    listOf(it.hour, it.minute, it.mode.name, it.offset, it.repeatedHourPass.name)

private fun timeEntryStateRestore(
    offsetMode: DayOffsetMode, maxOffset: Int, endsAfter: LocalTime?,
    clock: TimePickerClock, saved: List<Any?>
): TimeEntryState {
    // LocalTime throws if a saved hour or minute is out of range.
    val time = LocalTime(saved[0] as Int, saved[1] as Int)
    val offset = saved[3] as Int
    return TimeEntryState(
        time, offset, offsetMode, maxOffset, endsAfter, clock
    ).also {
        // Mode and repeated-hour pass are not constructor arguments, so they are applied to the
        // new state after it is built.
        it.restoreMode(ClockMode.valueOf(saved[2] as String))
        it.pickPass(RepeatedHourPass.valueOf(saved[4] as String))
    }
}
