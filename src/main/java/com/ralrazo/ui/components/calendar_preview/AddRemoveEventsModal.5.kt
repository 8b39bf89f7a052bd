package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.help.helpTopic
import kotlinx.datetime.LocalDate

@Composable
private fun EditingPanel(
    colors: CalendarColors,
    schedules: List<ScheduleInfo>,
    activeTargetId: String,
    occurrence: LocalDate,
    occurrenceOwner: ScheduleInfo?,
    pendingChanges: Pair<Int, Int>,
    onSelectTarget: (String) -> Unit,
    onUndoAll: () -> Unit,
) {
    // The first value is the added count and the second is the taken-off count, matching
    // pendingChangeSummary's order.
    val (added, takenOff) = pendingChanges
    // Throws NoSuchElementException unless activeTargetId matches a schedule id, so callers must
    // keep it pointing at one of the given schedules.
    val active = schedules.first { it.id == activeTargetId }
    // The tap hint only names the edit target when there is more than one schedule.
    val hasVariants = schedules.size > 1

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .helpTopic("occurrences.legend", conditions = variantConditions(schedules))
            .background(colors.surface2, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LegendHeading(colors, "EDIT DATES")
        LegendHint(colors, tapHint(activeName = if (hasVariants) active.title else null))

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            EditTargetPills(
                schedules = schedules,
                colors = colors,
                occurrenceOwner = occurrenceOwner,
                occurrence = occurrence,
                activeTargetId = activeTargetId,
                hasVariants = hasVariants,
                onSelectTarget = onSelectTarget,
            )
        }

        // A summary row with an undo action appears only while changes are queued.
        pendingChangeSummary(added, takenOff)?.let { summary ->
            PendingChangeRow(
                colors = colors,
                summary = summary,
                onUndoAll = onUndoAll,
            )
        }
    }
}

/**
 * A null name gives the generic hint. Otherwise the active schedule's name is set in bold so it
 * stands out from the surrounding text.
 */
fun tapHint(activeName: String?): AnnotatedString = buildAnnotatedString {
    if (activeName == null) {
        append("Tap a day to add it or take it off.")
    } else {
        append("Taps go to ")
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append(activeName)
        }
        append(". Tap a name to switch.")
    }
}

/**
 * Counts of zero or below are left out, and null means nothing is queued. For example, (2, 1)
 * gives "2 added, 1 taken off. Not saved yet." and (0, 3) gives "3 taken off. Not saved yet."
 */
fun pendingChangeSummary(added: Int, takenOff: Int): String? {
    val parts = listOfNotNull(
        "$added added".takeIf { added > 0 },
        "$takenOff taken off".takeIf { takenOff > 0 },
    )
    if (parts.isEmpty()) return null
    return parts.joinToString(", ") + ". Not saved yet."
}
