package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FreeBreakfast
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarText
import com.ralrazo.LocalCalendarColors
import com.ralrazo.dsl.RuleSegment
import com.ralrazo.ui.components.ConfirmDeleteDialog
import kotlinx.datetime.LocalDate

@Composable
fun RepeatsDetailCard(
    rule: String,
    seriesStart: LocalDate,
    occurrence: LocalDate,
    describe: (RuleSegment) -> String,
    onOpenRepeatSheet: () -> Unit,
    onAdd: () -> Unit,
    onStop: (RuleSegment) -> Unit,
    onResume: (RuleSegment) -> Unit,
    onRemove: (RuleSegment) -> Unit,
    stopFrom: String? = null,
    endLine: String? = null,
) {
    val c = LocalCalendarColors.current
    // Recomputed only when the rule, the series start or the viewed occurrence changes. Other
    // recompositions reuse the same split.
    val shown = remember(rule, seriesStart, occurrence) { listedSegments(rule, seriesStart, occurrence) }
    // Keyed on the rule so that an edited rule collapses any expanded row instead of keeping a
    // selection from the old segment list.
    var openSegment by remember(rule) { mutableStateOf<ListedSegment?>(null) }
    // Not keyed on the rule, so the ended section stays open or closed across rule edits.
    var endedOpen by remember { mutableStateOf(false) }
    // Keyed on the rule so that a pending removal dialog is dropped once the rule changes under
    // it.
    var removing by remember(rule) { mutableStateOf<RuleSegment?>(null) }

    // One row builder shared by the current, later and ended groups. A segment that is last but
    // not current is drawn as an ended row, and everything else is drawn as an active row.
    val row: @Composable (ListedSegment) -> Unit = { listed ->
        if (listed.last && !listed.isCurrent) {
            EndedRow(
                text = describe(listed.segment),
                onResume = { onResume(listed.segment) },
                onRemove = { removing = listed.segment },
                removeLabel = "",
            )
        } else {
            // Only one row is expanded at a time. Tapping the open row collapses it, and tapping
            // another row moves the expansion there.
            ActiveRow(
                segment = listed.segment,
                describe = describe,
                expanded = openSegment == listed,
                onToggle = { openSegment = if (openSegment == listed) null else listed },
                onStop = { onStop(listed.segment) },
                onResume = { onResume(listed.segment) },
                onRemove = { removing = listed.segment },
                stopFrom = stopFrom,
                last = listed.last,
            )
        }
    }

    // Clipping comes before the background and border so the fill follows the 13dp rounded
    // corners.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(c.surface)
            .border(1.dp, c.border, RoundedCornerShape(13.dp)),
    ) {
        RepeatsHeader(onOpenRepeatSheet, onAdd)

        Column(Modifier.padding(horizontal = 14.dp).padding(bottom = 4.dp)) {
            // Dividers go between rows only, so the first row has none above it.
            shown.current.forEachIndexed { index, listed ->
                if (index > 0) HorizontalDivider(color = c.divider)
                row(listed)
            }
            // The end marker follows the current segments and comes before the later group.
            endLine?.let { EndLine(it) }
        }

        // The later group is separated from the current block by a full-width divider, and it is
        // omitted entirely when empty.
        if (shown.later.isNotEmpty()) {
            HorizontalDivider(color = c.divider)
            Column(Modifier.padding(horizontal = 14.dp)) {
                shown.later.forEachIndexed { index, listed ->
                    if (index > 0) HorizontalDivider(color = c.divider)
                    row(listed)
                }
            }
        }

        if (shown.ended.isNotEmpty()) {
            // The bar appears only when there is at least one ended segment. The list under it
            // stays hidden until the bar is toggled.
            EndedBar(shown.ended.size, endedOpen) { endedOpen = !endedOpen }
            if (endedOpen) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(c.surface2.copy(alpha = 0.45f))
                        .padding(horizontal = 14.dp)
                        .padding(bottom = 4.dp),
                ) {
                    shown.ended.forEachIndexed { index, listed ->
                        if (index > 0) HorizontalDivider(color = c.divider)
                        row(listed)
                    }
                }
            }
        }
    }

    // Confirmation before a segment is removed from the rule
    removing?.let { segment ->
        ConfirmDeleteDialog(
            title = describe(segment),
            detail = "It comes off every instance, past ones too.",
            onConfirm = { onRemove(segment); removing = null },
            onCancel = { removing = null },
        )
    }
}

@Composable
private fun EndedRow(
    text: String,
    onResume: () -> Unit,
    onRemove: () -> Unit,
    removeLabel: String,
) {
    val c = LocalCalendarColors.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text take the remaining width so the icons stay at the end. Long
        // descriptions are cut to one line with an ellipsis.
        Text(
            text,
            modifier = Modifier.weight(1f),
            style = CalendarText.M,
            fontWeight = FontWeight.W500,
            color = c.text.copy(alpha = 0.7f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Icon(
            Icons.Outlined.FreeBreakfast,
            contentDescription = null,
            modifier = Modifier
                .size(17.dp)
                .clickable(onClick = onResume)
                .semantics {
                    role = Role.Button
                    contentDescription = removeLabel
                },
            tint = c.orange,
        )
        Icon(
            Icons.Outlined.Close,
            contentDescription = null,
            modifier = Modifier
                .size(17.dp)
                .clickable(onClick = onRemove)
                .semantics {
                    role = Role.Button
                    contentDescription = removeLabel
                },
            tint = c.textDim,
        )
    }
}

@Composable
private fun EndLine(text: String) {
    val c = LocalCalendarColors.current
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = c.divider)
        // The padding spaces keep the label clear of the divider lines on either side.
        Text(
            "  ends $text  ",
            style = CalendarText.XS,
            fontWeight = FontWeight.W500,
            color = c.textDim,
            letterSpacing = 1.sp,
            maxLines = 1,
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = c.divider)
    }
}

@Composable
private fun EndedBar(count: Int, open: Boolean, onToggle: () -> Unit) {
    val c = LocalCalendarColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .background(c.surface2.copy(alpha = 0.45f))
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Schedule,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = c.textDim,
        )
        Text(
            if (count == 1) "  1 ended repeat" else "  $count ended repeats",
            modifier = Modifier.weight(1f),
            style = CalendarText.XS,
            fontWeight = FontWeight.W500,
            color = c.textDim,
            letterSpacing = 1.sp,
            maxLines = 1,
        )
        Icon(
            imageVector = if (open) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = c.textDim,
        )
    }
}

private val ExclusionRed = Color(0xFFB4483A)

private val ShortMonths = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

private val WrappedRowPadding = 10.dp
