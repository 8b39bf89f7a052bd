package com.ralrazo.ui.screens.event_group

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.colourForTheme
import com.ralrazo.models.hours
import com.ralrazo.models.valueOrNull
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.EventOption
import com.ralrazo.ui.components.EventTimeBlock
import com.ralrazo.ui.components.OptionTileGrid
import com.ralrazo.ui.components.OptionTileSpec
import com.ralrazo.ui.components.tagTile
import com.ralrazo.ui.components.toTile
import com.ralrazo.ui.new_event.HourBadge
import com.ralrazo.ui.new_event.HourField
import com.ralrazo.ui.new_event.HourFieldState
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.ui.new_event.hourBadgeAccented
import com.ralrazo.ui.new_event.hourBadgeText
import com.ralrazo.ui.new_event.hourColour
import com.ralrazo.ui.new_event.hourText
import com.ralrazo.ui.new_event.otherClockFor
import com.ralrazo.ui.new_event.stateOf

/**
 * The shared-fields sections of the group page. Every tap goes to [onEdit].
 */

/**
 * The group's Start/End/Duration shown in an EventTimeBlock. Each hour field taps [onEdit]; the
 * other-zone clocks follow the group's start and end anchors.
 */
@Composable
fun GroupHoursBlock(
    group: EventSeries,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val owned = group.hours
    // Resolved values feed the displayed text, while the per-field states from the owned hours
    // drive the badges and accents.
    val resolved = owned.resolved()
    val startField = owned.stateOf(HourField.Start)
    val endField = owned.stateOf(HourField.End)
    val durationField = owned.stateOf(HourField.Duration)
    val start = resolved.start.valueOrNull
    // The other-zone clock exists only when the start resolves to a value; an unset start leaves
    // it null and shows no second clock.
    val startClock = start?.let { otherClockFor(anchor = group.startAnchor, homeTime = it) }
    val end = resolved.end.valueOrNull
    // Same rule for the end, using the group's end anchor.
    val endClock = end?.let { otherClockFor(anchor = group.endAnchor, homeTime = it) }
    // Only the duration falls back to the theme accent when its field gives no colour; start and
    // end may pass a null accent.
    EventTimeBlock(
        startTimeText = hourText(startField, start?.let(::formatClock), blank = "--:--"),
        endTimeText = hourText(endField, end?.let(::formatClock), blank = "--:--"),
        durationText = hourText(
            durationField,
            resolved.duration.valueOrNull?.toString(),
            blank = "--",
        ),
        onStartClick = onEdit,
        onEndClick = onEdit,
        onDurationClick = onEdit,
        modifier = modifier,
        startValueColor = hourColour(startField, colors),
        endValueColor = hourColour(endField, colors),
        durationValueColor = hourColour(durationField, colors) ?: colors.accent,
        startBadge = { ReadOnlyHourBadge(startField) },
        endBadge = { ReadOnlyHourBadge(endField) },
        durationBadge = { ReadOnlyHourBadge(durationField) },
        startOtherClock = startClock,
        endOtherClock = endClock,
    )
}

/**
 * Read-only badge - the [hourBadgeText] / [hourBadgeAccented] rules without a click handler.
 */
@Composable
private fun ReadOnlyHourBadge(fieldState: HourFieldState) {
    // With clearable = false the badge never offers to clear, since these badges cannot be
    // tapped.
    HourBadge(
        text = hourBadgeText(fieldState, clearable = false),
        accented = hourBadgeAccented(fieldState),
        onClick = null,
    )
}

/** The tags, location and notes tiles in an option grid. */
@Composable
fun GroupSharedTiles(
    group: EventSeries,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OptionTileGrid(
        tiles = groupSharedTiles(group, onEdit),
        modifier = modifier,
    )
}

/**
 * The count tiles for alarms, notifications and inner events. Sub-lines count ("3 inner events",
 * "None", "1 alarm"), lit exactly when their list has anything in it; a tap goes to [onEdit].
 */
@Composable
fun GroupAddedTiles(
    group: EventSeries,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OptionTileGrid(
        tiles = groupAddedTiles(group, onEdit),
        modifier = modifier,
    )
}

@Composable
private fun groupSharedTiles(group: EventSeries, onEdit: () -> Unit): List<OptionTileSpec> {
    // Reading this composition local is why the tile builder must itself be composable.
    val mode = LocalCalendarThemeMode.current
    val tags = statedTags(group)
    // A location with blank display text still lights the tile while its sub-line reads "None".
    return listOf(
        // Tag colours follow the current theme mode.
        tagTile(tags, tags.map { it.colourForTheme(mode).asComposeColor() }, onEdit),
        EventOption.LOCATIONS.toTile(
            subLine = group.location?.displayText?.takeIf { it.isNotBlank() } ?: "None",
            isSet = group.location != null,
            onClick = onEdit,
        ),
        // Notes always read "None" here.
        EventOption.NOTES.toTile(subLine = "None", onClick = onEdit),
    )
}

@Composable
private fun groupAddedTiles(group: EventSeries, onEdit: () -> Unit): List<OptionTileSpec> {
    // Alerts of any type other than ALARM or NOTIFICATION are counted in neither tile.
    val alarms = group.alerts.count { it.type == EventAlertType.ALARM }
    val notifications = group.alerts.count { it.type == EventAlertType.NOTIFICATION }
    return listOf(
        EventOption.ALARMS.toTile(
            subLine = countSubLine(alarms, "alarm"),
            isSet = alarms > 0,
            onClick = onEdit,
        ),
        EventOption.NOTIFICATIONS.toTile(
            subLine = countSubLine(notifications, "notification"),
            isSet = notifications > 0,
            onClick = onEdit,
        ),
        EventOption.INNER_EVENTS.toTile(
            subLine = countSubLine(group.innerEvents.size, "inner event"),
            isSet = group.innerEvents.isNotEmpty(),
            onClick = onEdit,
        ),
    )
}

/** The tags the group itself states. */
fun statedTags(group: EventSeries): List<EventTag> = group.tags

/**
 * The tile sub-line: nothing says "None", a lone item reads plain ("1 inner event"), and counts
 * past one pluralise with a plain trailing "s".
 */
private fun countSubLine(count: Int, singularWord: String): String = when (count) {
    // Counts come from count() and size, so they are never negative; a negative value would fall
    // to the plural branch.
    0 -> "None"
    // Only exactly one takes the singular; 3 with "inner event" gives "3 inner events".
    1 -> "1 $singularWord"
    else -> "$count ${singularWord}s"
}
