package com.ralrazo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.anchorsPicker
import com.ralrazo.ui.new_event.OtherClock

/**
 * Start/end time pickers side by side, plus a duration row below them. [durationFirst]
 * puts Duration above the times instead. An optional [header] sits above everything
 * with a spacer under it.
 */
@Composable
fun EventTimeBlock(
    startTimeText: String,
    endTimeText: String,
    durationText: String,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit,
    onDurationClick: () -> Unit,
    modifier: Modifier = Modifier,
    timeValueColor: Color? = null,
    durationValueColor: Color? = null,
    /** A composable above the time rows. */
    header: (@Composable () -> Unit)? = null,
    /** A badge packed into each time row; the start and end rows level into one height. */
    startBadge: (@Composable () -> Unit)? = null,
    endBadge: (@Composable () -> Unit)? = null,
    /** A badge packed into the duration row. */
    durationBadge: (@Composable () -> Unit)? = null,
    startValueColor: Color? = null,
    endValueColor: Color? = null,
    /** Period suffix for each time field. */
    startPeriodSuffix: String? = null,
    endPeriodSuffix: String? = null,
    /** Zone tag for each time field. */
    startZoneTag: String? = null,
    endZoneTag: String? = null,
    startDaySuffix: String? = null,
    endDaySuffix: String? = null,
    /** The time in another clock for each field. */
    startOtherClock: OtherClock? = null,
    endOtherClock: OtherClock? = null,
    durationFirst: Boolean = false,
    startHelpTopic: String? = null,
    endHelpTopic: String? = null,
    durationHelpTopic: String? = null,
) {
    val colors = LocalCalendarColors.current
    // Reserve the day line in both fields whenever either other clock falls on a different day.
    val reserveOtherClockLine = listOfNotNull(startOtherClock, endOtherClock).any { it.dayDifference != 0 }
    Column(modifier = modifier.fillMaxWidth()) {
        // The 10.dp spacer is added only when a header is given.
        header?.let {
            it()
            Spacer(Modifier.height(10.dp))
        }
        if (durationFirst) {
            // Unlike the time fields, duration always gets a colour, falling back to the theme
            // accent.
            DurationRow(durationText, durationValueColor ?: colors.accent,
                onDurationClick, durationBadge, durationHelpTopic)
            // The 24.dp gap always sits between duration and the times, whichever comes first.
            Spacer(Modifier.height(24.dp))
        }
        // Each time row's badge is levelled against the sibling's measured badge height.
        val startBadgeHeight = remember { mutableIntStateOf(0) }
        // Both heights start at 0 until the first measure pass writes them.
        val endBadgeHeight = remember { mutableIntStateOf(0) }
        // The arguments are swapped between the two calls, so each badge writes its own height and
        // reads the sibling's. Passing the same pair twice would level each badge against itself.
        val startTrailing = levelledBadge(startBadge, endBadge, startBadgeHeight, endBadgeHeight)
        val endTrailing = levelledBadge(endBadge, startBadge, endBadgeHeight, startBadgeHeight)
        // IntrinsicSize.Min so both fields stretch to the taller one's height.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Both fields take weight 1f, so they split the width equally after the 14.dp gap. A
            // per-field colour overrides timeValueColor, and null leaves the field's own default.
            PickerFormField(
                label = "START TIME",
                value = startTimeText,
                onClick = onStartClick,
                modifier = Modifier
                    .weight(1f)
                    .withHelpTopic(startHelpTopic),
                pickerType = PickerType.Time,
                valueColor = startValueColor ?: timeValueColor,
                valueFontSize = 22.sp,
                valueFontWeight = FontWeight.SemiBold,
                labelTrailing = startTrailing,
                periodSuffix = startPeriodSuffix,
                cornerTag = startZoneTag,
                daySuffix = startDaySuffix,
                fillHeight = true,
                otherClock = startOtherClock,
                reserveDayLine = reserveOtherClockLine,
            )
            // Mirrors the start field, so the two stay the same size and style.
            PickerFormField(
                label = "END TIME",
                value = endTimeText,
                onClick = onEndClick,
                modifier = Modifier
                    .weight(1f)
                    .withHelpTopic(endHelpTopic),
                pickerType = PickerType.Time,
                valueColor = endValueColor ?: timeValueColor,
                valueFontSize = 22.sp,
                valueFontWeight = FontWeight.SemiBold,
                labelTrailing = endTrailing,
                periodSuffix = endPeriodSuffix,
                cornerTag = endZoneTag,
                daySuffix = endDaySuffix,
                fillHeight = true,
                otherClock = endOtherClock,
                reserveDayLine = reserveOtherClockLine,
            )
        }
        // Exactly one of the two durationFirst branches runs, so duration is shown once.
        if (!durationFirst) {
            Spacer(Modifier.height(24.dp))
            DurationRow(durationText, durationValueColor ?: colors.accent,
                onDurationClick, durationBadge, durationHelpTopic)
        }
    }
}

@Composable
private fun DurationRow(
    durationText: String,
    valueColor: Color,
    onClick: () -> Unit,
    badge: (@Composable () -> Unit)?,
    helpTopic: String?,
) {
    // The help topic is attached after anchorsPicker, and only when one is named.
    ValueRow(
        "DURATION",
        durationText,
        onClick,
        Modifier.anchorsPicker().withHelpTopic(helpTopic),
        valueColor,
        badge,
    )
}

// Attaches the help topic only when one is named.
private fun Modifier.withHelpTopic(topic: String?): Modifier =
    if (topic != null) helpTopic(topic) ?: this else this

/**
 * Wraps [own] in a layout levelled against the sibling badge's height. Returns null when
 * neither row has a badge; a row without its own badge gets an empty one.
 */
private fun levelledBadge(
    own: (@Composable () -> Unit)?,
    other: (@Composable () -> Unit)?,
    ownHeight: MutableIntState,
    otherHeight: IntState,
): (@Composable () -> Unit)? {
    // With no badge on either side, no badge is passed, so neither time row reserves badge space.
    if (own == null && other == null) return null
    // A missing badge becomes empty content that still levels to the sibling's height, so both
    // time rows keep the same badge height when only one has a badge.
    return { LevelledBadge(own = own ?: {}, ownHeight = ownHeight, otherHeight = otherHeight) }
}

@Composable
private fun LevelledBadge(
    own: @Composable () -> Unit,
    ownHeight: MutableIntState,
    otherHeight: IntState,
) {
    // Measurement and levelling live in LevelledBadgePolicy.
    val policy = remember(ownHeight, otherHeight) {
        // Keyed on both state holders. They are remembered in EventTimeBlock, so the same policy
        // survives recomposition and is rebuilt only if a holder object changes.
        LevelledBadgePolicy(ownHeight = ownHeight, otherHeight = otherHeight)
    }
    Layout(content = own, measurePolicy = policy)
}
