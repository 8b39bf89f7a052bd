package com.ralrazo.ui.components.inputs

import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.unit.Dp
import com.ralrazo.data.location.LocalSavedPlaces
import com.ralrazo.data.location.LocalZonePlaces
import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.location.GeoLocation
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.TimeZoneBoundaries
import com.ralrazo.ui.adaptive.isPointerShell
import com.ralrazo.ui.calendar.LocalClockZone
import com.ralrazo.ui.calendar.clockChangeOn
import com.ralrazo.ui.calendar.repeatedHour
import com.ralrazo.ui.calendar.passOffsets
import com.ralrazo.ui.new_event.saidZone
import com.ralrazo.data.location.HomeRegion
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

// Saves a held TimePickerState as its hour, minute and 24-hour flag.
private val TimePickerStateHolderSaver: Saver<MutableState<TimePickerState>, List<Any?>> = Saver(
    save = {
        listOf(it.value.hour, it.value.minute, it.value.is24hour)
    },
    restore = {
        mutableStateOf(TimePickerState(it[0] as Int, it[1] as Int, it[2] as Boolean))
    }
)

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
    dayOffsetMode: DayOffsetMode? = DayOffsetMode.DONT_ALLOW_DAYS,
    onDismissRequest: () -> Unit,
    onTimeSelected: (TimeWithDays) -> Unit,
    maxDuration: Duration = Duration.maxDuration(),
    endsAfter: LocalTime? = null,
    date: LocalDate? = null,
    // Reports the resolved anchor; does nothing by default.
    onAnchorResolved: ((DateTimeAnchor?) -> Unit)? = remember { { _: DateTimeAnchor? -> } },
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
        val passes = passOffsets(change, viewZone) ?: return@let null
        AmbiguousHour(hour, it, passes.first, passes.second, change.atMinute)
    }

    // Pointer shells get a compact popover instead of the dial.
    if (isPointerShell()) {
        TimePopover(
            initialTime = initialTime,
            initialDayOffset = initialDayOffset,
            dayOffsetMode = dayOffsetMode,
            maxDays = maxDuration.days,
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
        rememberedDate = date,
        otherZone = pickingElsewhere,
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
