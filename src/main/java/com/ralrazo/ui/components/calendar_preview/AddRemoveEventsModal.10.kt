package com.ralrazo.ui.components.calendar_preview

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

// This file holds part of the AddRemoveEventsModal top-level functions: the month content of the
// calendar pager and the legend content of the editing panel. It uses these members declared elsewhere:
// fun ScheduleLegendEntry(colors: CalendarColors, schedule: ScheduleInfo, isActive: Boolean, selectable: Boolean, onClick: () -> Unit)
// and EditableCalendarGrid, also declared elsewhere in the file.

/**
 * Month grid of the editable calendar pager, sliding horizontally when the previewed month changes.
 */
@Composable
private fun BoxWithConstraintsScope.editableCalendarPagerContent(
    fillHeight: Boolean,
    previewMonth: Month,
    ownershipMapForMonth: (Month, List<ScheduleInfo>) -> Map<LocalDate, String>,
    schedules: List<ScheduleInfo>,
    colors: CalendarColors,
    today: LocalDate,
    occurrence: LocalDate,
    tapStateOf: (LocalDate) -> EditTap,
    onDayTapped: (LocalDate) -> Unit
) {

    // Without filling the height, size the grid as six rows of square cells
    val gridModifier = if (fillHeight) {
        // fillHeight is also passed to the grid, so it can stretch its rows to fill this box.
        Modifier.fillMaxSize()
    } else {
        // Six rows fit any month across seven weekday columns. For example, a maxWidth of 350dp
        // gives 50dp cells and a 300dp grid.
        Modifier.height(
            (maxWidth / 7) * 6
        )
    }

    // The lambda draws from targetMonth, not previewMonth, so the outgoing grid keeps showing its
    // own month while it slides away.
    AnimatedContent(
        targetState = previewMonth,

        modifier = gridModifier,

        transitionSpec = { if (targetState.isAfter(initialState)) {
            // A later month enters from the right edge (offset equals its full width) while the
            // old one leaves to the left, so paging reads forward.
            slideInHorizontally { it } togetherWith
                    slideOutHorizontally { -it }
            } else {
            // An earlier month reverses both directions, so the motion follows the paging
            // direction.
            slideInHorizontally { -it } togetherWith
                    slideOutHorizontally { it }
            }
        },
        label = "add_remove_month"
    ) { targetMonth ->

        val ownerMap = ownershipMapForMonth(targetMonth, schedules)

        // The ownership map is built for targetMonth, so each sliding grid colours its days with
        // its own month's owners.
        EditableCalendarGrid(
            colors            = colors,
            schedules         = schedules,
            month             = targetMonth,
            today             = today,
            occurrence        = occurrence,
            ownershipMap      = ownerMap,
            tapStateOf        = tapStateOf,
            onDayTapped       = onDayTapped,
            fillHeight        = fillHeight
        )
    }
}

// ---------------------------------------------------------------------------
// Internal building blocks
// ---------------------------------------------------------------------------

@Composable
private fun FlowRowScope.editingPanelContent(
    schedules: List<ScheduleInfo>,
    colors: CalendarColors,
    occurrenceOwner: ScheduleInfo?,
    occurrence: LocalDate,
    activeTargetId: String,
    hasVariants: Boolean,
    onSelectTarget: (String) -> Unit
) {
    // Schedule legend entries
    schedules.forEach { schedule ->
        ScheduleLegendEntry(
            colors     = colors,
            schedule   = schedule,
            isActive   = schedule.id == activeTargetId,
            selectable = hasVariants,
            onClick    = { onSelectTarget(schedule.id) }
        )
    }

    // Show the current owner of this occurrence; the number color falls back to the first schedule.
    LegendEntryItem(
        colors = colors,
        entry  = LegendEntry(
            label          = "This Occurrence",
            color          = occurrenceOwner?.color,
            number         = occurrence.day.toString(),
            numberTextColor = (occurrenceOwner ?: schedules.first()).color,
            isOccurrence   = true
        )
    )
}
