package com.ralrazo.ui.components.inputs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.ralrazo.data.location.LocalZonePlaces
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.ui.TimePickerClock
import com.ralrazo.ui.calendar.localClockZone
import com.ralrazo.ui.localTimePickerClock
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.offsetAt
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

@Composable
private fun AmbiguousHourTimeDialog(
    initialTime: LocalTime,
    initialDayOffset: Int,
    dayOffsetMode: DayOffsetMode,
    maxDuration: Duration,
    endsAfter: LocalTime,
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

    var dayOffset by remember { mutableIntStateOf(clampedInitial) }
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
        else initialPassOf(ambiguousHour, initialAnchor) ?: RepeatedHourPass.First
        TimeEntryState(time, offset, dayOffsetMode, maxDuration.days, endsAfter, clock, pass)
    }
    // The other zone's id; starts as the opening zone, if any, and survives recreation.
    var otherZoneId by rememberSaveable { mutableStateOf(openingZone?.id) }
    // While switched, the dial shows the home zone.
    var switched by rememberSaveable { mutableStateOf(false) }
    // Whole days from the day opened to the date shown on the dial.
    var shownDayShift by rememberSaveable {
        // In the UTC+2 case the dial shows day+1, so this starts at 1. Without an opening zone it
        // is 0.
        mutableIntStateOf(opening?.let { day.daysUntil(it.date) } ?: 0)
    }
    var choosingZone by remember { mutableStateOf(false) }
    val zonePlaces = LocalZonePlaces.current
    var boundariesReady by remember { mutableStateOf(false) }
    // Loads the zone boundaries off the main thread once another zone is shown; a failed load still counts as done.
    LaunchedEffect(otherZoneId) {
        if (otherZoneId != null && !boundariesReady) {
            // Failures are swallowed and boundariesReady is set anyway. Because that flag is not
            // saved, the load runs again after recreation.
            runCatching { withContext(Dispatchers.Default) { loadZoneBoundaries() } }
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
        entry.hour = moment.hour
        entry.minute = moment.minute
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
        val zone = pick.resolve(shownInstant, zonePlaces)
        showOn(zone)
        otherZoneId = zone.id
    }
    // The least end offset always uses the home reading, whichever zone the dial shows.
    val leastOffset = leastEndOffset(
        startTime = shownInstant.toLocalDateTime(home).time,
        endsAfter = endsAfter,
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
        dialogShell(
            use24Hour = !clock.uses12Hour,
            onDismissRequest = onDismissRequest,
            endLabel = "Duration",
            otherZone = view,
            home = home,
            showClocks = switched,
            onToggleClocks = switchClocks,
            onPickZone = { choosingZone = true },
            onBack = {
                val moment = entry.back()
                dayOffset = moment.offset
            },
            onForward = {
                val moment = entry.forward()
                dayOffset = moment.offset
            },
            ambiguousHour = ambiguousHour,
            onToggleRepeatedHourPass = {
                entry.pass = if (entry.pass == RepeatedHourPass.First) {
                    RepeatedHourPass.Second
                } else {
                    RepeatedHourPass.First
                }
                val moment = entry.current
                dayOffset = moment.offset
            },
            clock = clock,
            onClockWrap = shownOffsetDirective@{
                // Dial wraps change no day when days are not allowed or an hour repeats.
                if (
                    dayOffsetMode == DayOffsetMode.DONT_ALLOW_DAYS ||
                    ambiguousHour != null
                ) return@shownOffsetDirective
                val last = dayOffsetMode == DayOffsetMode.ALLOW_PLUS_DAYS ||
                    dayOffsetMode == DayOffsetMode.ALLOW_BOTH_DAYS
                val floor = when (dayOffsetMode) {
                    DayOffsetMode.DONT_ALLOW_DAYS -> 0
                    DayOffsetMode.ALLOW_PLUS_DAYS -> 0
                    DayOffsetMode.ALLOW_MINUS_DAYS -> -1
                    DayOffsetMode.ALLOW_BOTH_DAYS -> -1
                }
                // In plus and both modes a wrap steps forward, capped at +1. In minus mode it
                // steps back, no lower than -1.
                if (last) dayOffset = (dayOffset + 1).coerceAtMost(1)
                else dayOffset = (dayOffset - 1).coerceAtLeast(floor)
            },
            confirmText = "Select",
            onConfirm = {
                anchor()?.let(onAnchorResolved)
                onTimeSelected(top())
            },
        ) {
            // The canvas picker is drawn only when timeEntrySheet returns false.
            if (!timeEntrySheet(
                    maxDuration = maxDuration,
                    shownOffset = shownOffset,
                    selectOffsets = when (dayOffsetMode) {
                        DayOffsetMode.DONT_ALLOW_DAYS -> listOf(0)
                        DayOffsetMode.ALLOW_BOTH_DAYS -> listOf(-1, 0, 1)
                        else -> {
                            if (dayOffsetMode == DayOffsetMode.ALLOW_PLUS_DAYS) listOf(0, 1)
                            else listOf(-1, 0)
                        }
                    },
                    clock = clock,
                    state = entry,
                    dayOffsetMode = dayOffsetMode,
                )
            ) {
                CanvasAmbiguousHourTimePicker(
                    entry = entry,
                    clock = clock,
                    leastEndHour = leastOffset,
                    sunlight = sunlight,
                    ambiguousHour = ambiguousHour,
                )
            }
        }
    }
}
