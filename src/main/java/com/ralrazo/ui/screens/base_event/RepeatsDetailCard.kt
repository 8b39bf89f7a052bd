/*
 * Renders an event's repeat rule as a card that groups its segments by their status on one
 * occurrence day, with expandable rows whose actions report back through callbacks.
 * RepeatsDetailCard asks listedSegments to parse the rule and split it into in-effect,
 * starts-later and ended groups, each with an optional "From"/"Until" note, and draws them under
 * RepeatsHeader. Non-ended rows become SegmentLine, which opens SegmentActions built from
 * ActionTile buttons; ended rows become EndedRow behind the EndedBar toggle. Card state tracks the
 * open row, the ended toggle and the segment awaiting removal, and onRemove is only called from
 * the confirmation dialog.
 */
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
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.dsl.RuleSegments
import com.ralrazo.dsl.SegmentStatus
import kotlinx.datetime.number
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right
import obnotor.composeapp.generated.resources.repeat
import com.ralrazo.help.helpTopic
import org.jetbrains.compose.resources.painterResource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.draw.rotate
import obnotor.composeapp.generated.resources.chevron_down
import obnotor.composeapp.generated.resources.minus
import obnotor.composeapp.generated.resources.plus
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.ui.components.deleteAmber
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.runtime.CompositionLocalProvider
import com.ralrazo.LightSandColors
import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.runtime.MutableState

/**
 * The rule string is only read: each action passes the affected RuleSegment back through onStop,
 * onResume or onRemove, and describe supplies every row's label. stopFrom replaces the Stop tile's
 * subtitle, and endLine, when non-null, is drawn as a caption after the in-effect rows.
 */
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
    // Parsed again only when the rule, series start or occurrence changes; a different occurrence
    // can move segments between groups because status is judged on that day.
    val shown = remember(rule, seriesStart, occurrence) { listedSegments(rule, seriesStart, occurrence) }
    // Keyed on the rule, so any rule change closes the open row. Only one row can be open at a
    // time because opening a row replaces the previous value.
    var openSegment by remember(rule) { mutableStateOf<ListedSegment?>(null) }
    // Not keyed, so the ended list stays shown or hidden across rule changes for as long as the
    // card stays in composition.
    var endedOpen by remember { mutableStateOf(false) }
    // Segment waiting for confirmation in the dialog below; a rule change resets it to null, which
    // closes the dialog.
    var removing by remember(rule) { mutableStateOf<RuleSegment?>(null) }

    // One row builder shared by the current, later and ended groups. A segment that
    // has ended is drawn as an ended row, and everything else is drawn as a segment line.
    val row: @Composable (ListedSegment) -> Unit = { listed ->
        if (listed.status == SegmentStatus.Ended) {
            // Ended rows never expand. Resume acts at once, while remove only stages the segment
            // for the confirmation dialog.
            EndedRow(
                text = describe(listed.segment),
                onResume = { onResume(listed.segment) },
                onRemove = { removing = listed.segment },
                removeLabel = "Remove",
            )
        } else {
            // Openness is an equality test against openSegment, so tapping the open row closes it,
            // and tapping another row moves the expansion there.
            SegmentLine(
                item = listed,
                text = describe(listed.segment),
                open = openSegment == listed,
                onToggle = { openSegment = if (openSegment == listed) null else listed },
                onStop = { onStop(listed.segment) },
                onResume = { onResume(listed.segment) },
                onRemove = { removing = listed.segment },
                stopFrom = stopFrom,
            )
        }
    }

    // The clip comes before the background and border so that both follow the 13dp rounded shape.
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
            // Dividers go only between rows and never above the first, so a group with a single
            // row has none.
            shown.current.forEachIndexed { index, listed ->
                if (index > 0) HorizontalDivider(color = c.divider)
                row(listed)
            }
            // The end line follows the in-effect rows, so it sits above the later and ended
            // groups.
            endLine?.let { EndLine(it) }
        }

        // The later group gets a full-width divider above it and is skipped entirely when empty.
        if (shown.later.isNotEmpty()) {
            HorizontalDivider(color = c.divider)
            Column(Modifier.padding(horizontal = 14.dp)) {
                shown.later.forEachIndexed { index, listed ->
                    if (index > 0) HorizontalDivider(color = c.divider)
                    row(listed)
                }
            }
        }

        // The bar and its list appear only when at least one segment has ended.
        if (shown.ended.isNotEmpty()) {
            // The bar shows the count even while collapsed, so the number of hidden ended segments
            // stays visible.
            EndedBar(shown.ended.size, endedOpen) { endedOpen = !endedOpen }
            if (endedOpen) {
                // Uses the same tinted surface as the bar, so the opened list reads as part of it.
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
            itemName = describe(segment),
            detail = "It comes off every instance, past ones too.",
            onConfirm = { onRemove(segment); removing = null },
            onDismiss = { removing = null },
        )
    }
}

/**
 * Compact row for an ended segment: dimmed single-line text that ends in an ellipsis, then a
 * resume icon and a remove icon. Each icon is its own click target, and because contentDescription
 * is null, its button role and spoken label are set through semantics instead.
 */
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
                    contentDescription = "Resume"
                },
            tint = c.accent,
        )
        // removeLabel becomes the spoken description of the close icon.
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
            tint = c.muted,
        )
    }
}

/**
 * Centred caption between two dividers of equal weight. The spaces around the text keep a gap from
 * the lines, and maxLines of 1 stops a long date from wrapping.
 */
@Composable
private fun EndLine(text: String) {
    val c = LocalCalendarColors.current
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = c.divider)
        Text(
            "  ends $text  ",
            style = CalendarText.XS,
            fontWeight = FontWeight.W500,
            color = c.muted,
            letterSpacing = 1.sp,
            maxLines = 1,
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = c.divider)
    }
}

/**
 * Disclosure bar for the ended segments: shows how many there are and
 * toggles whether they are listed.
 */
@Composable
private fun EndedBar(
    count: Int,
    open: Boolean,
    onToggle: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The bar draws its own top divider, so the ended group is always separated from whichever
    // group comes before it.
    HorizontalDivider(color = c.divider)
    Row(
        modifier = Modifier
            .helpTopic("page.ended")
            .fillMaxWidth()
            .background(c.surface2.copy(alpha = 0.45f))
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "ENDED",
            color = c.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 1.sp,
        )
        Text(
            text = count.toString(),
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(c.surface2)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = c.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
        )
        // A weighted empty box pushes the chevron to the far end of the bar.
        Box(modifier = Modifier.weight(1f))
        // Same chevron as the segment rows: it is turned 180° when open, and its description names
        // the action a tap would take.
        Icon(
            painter = painterResource(Res.drawable.chevron_down),
            contentDescription = if (open) "Hide ended rules" else "Show ended rules",
            modifier = Modifier
                .size(16.dp)
                .rotate(if (open) 180f else 0f),
            tint = if (open) c.accent else c.faint,
        )
    }
}

/**
 * Tint for exclusion segments that are in effect, used by SegmentLine for their icon and, at
 * reduced alpha, for the icon box.
 */
private val ExclusionRed = Color(0xFFB4483A)

/**
 * Indexed by month number minus one, so shortDate turns 2026-09-18 into "18 Sep" (September is 9,
 * index 8).
 */
private val ShortMonths = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/** Splits a rule's segments by their status on the given day, each with its "From …" / "Until …" note. */
private fun listedSegments(
    rule: String,
    seriesStart: LocalDate,
    referenceDay: LocalDate,
): ListedSegments {
    // Each segment's status is judged on referenceDay, with seriesStart passed along to
    // RuleSegments. A starts-later segment without a start bound, or an ended one whose last day
    // comes back null, gets no note.
    val listed = RuleSegments.of(rule).map { segment ->
        val status = RuleSegments.statusOn(segment, referenceDay, seriesStart)
        // In-effect rows carry no note.
        val stamp = when (status) {
            SegmentStatus.InEffect -> null
            SegmentStatus.StartsLater ->
                segment.bounds.start?.let { "From ${shortDate(it)}" }
            SegmentStatus.Ended ->
                RuleSegments.lastDay(segment, seriesStart)?.let { "Until ${shortDate(it)}" }
        }
        ListedSegment(segment, status, stamp)
    }
    // The status when covers every case, so each segment lands in exactly one group, and current
    // keeps rule order. In later, a null start compares lower than any date and sorts first; in
    // ended, descending order puts a null last day at the end.
    return ListedSegments(
        current = listed.filter { it.status == SegmentStatus.InEffect },
        later = listed.filter { it.status == SegmentStatus.StartsLater }
            .sortedBy { it.segment.bounds.start }, // next to start first
        ended = listed.filter { it.status == SegmentStatus.Ended }
            .sortedByDescending { RuleSegments.lastDay(it.segment, seriesStart) }, // just ended first
    )
}

/**
 * End lines: "Ends On …" or "Ends After 5 Occurrences, Last On …"; null when
 * neither limit is set. When both limits are set, the one that ends first is shown.
 */
fun repeatEndLine(limit: Int?, lastDay: LocalDate?, endDate: LocalDate?, thisYear: Int): String? =
    when {
        // An end date wins unless both a count and its last day are known and that last day is on
        // or before the end date. With lastDay 30 Oct, endDate 1 Oct gives "Ends On 1 Oct", while
        // endDate 1 Dec falls through to the count line; equal dates also go to the count.
        endDate != null && (limit == null || lastDay == null || endDate < lastDay) ->
            "Ends On ${repeatEndLineDay(thisYear, endDate)}"
        // Reached with a count and either no end date or one on or after lastDay. For example,
        // limit 5 with lastDay 30 Oct of thisYear reads "Ends After 5 Occurrences, Last On 30
        // Oct".
        limit != null -> buildString {
            // Singular only for exactly 1; a limit of 0 takes the plural.
            append("Ends After ").append(limit)
                .append(if (limit == 1) " Occurrence" else " Occurrences")
            // Without a known last day, the count line stops after the number. A last day in
            // another year gets its year appended by repeatEndLineDay, for example "5 Jan 2027".
            if (lastDay != null) append(", Last On ").append(repeatEndLineDay(thisYear, lastDay))
        }
        else -> null
    }

/** "12 Aug": day and short month name, no year. */
private fun shortDate(date: LocalDate): String =
    "${date.day} ${ShortMonths[date.month.number - 1]}"

/**
 * Header row whose whole width opens the repeat sheet. The label section takes the remaining
 * weight, so the add pill sits at the right as a separate target calling onAdd.
 */
@Composable
private fun RepeatsHeader(
    onOpenRepeatSheet: () -> Unit,
    onAdd: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    Row(
        // Tapping the header row opens the repeat sheet.
        modifier = Modifier
            .helpTopic("page.repeats")
            .fillMaxWidth()
            .clickable(onClick = onOpenRepeatSheet)
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.accentBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(painterResource(Res.drawable.repeat), null, modifier = Modifier.size(18.dp), tint = colors.accent)
        }
        // Label and chevron take the remaining width ahead of the add pill.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "REPEATS",
                color = colors.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
                fontFamily = LocalBodyFontFamily.current,
            )
            Icon(
                painterResource(Res.drawable.chevron_right), "Edit the repeat",
                modifier = Modifier.padding(start = 4.dp).size(13.dp), tint = colors.faint,
            )
        }
        // The add pill has its own click handler and a help topic separate from the header's.
        DetailAddPill(onClick = onAdd, modifier = Modifier.helpTopic("page.repeats-add"))
    }
}

/**
 * Vertical padding applied only to rows whose text wraps, so top-aligned wrapped text does not sit
 * against the row's top edge.
 */
private val WrappedRowPadding = 5.dp

/**
 * Expandable row for a segment: status icon, description, optional date note and chevron, with
 * SegmentActions underneath while open. A tap anywhere on the row calls onToggle, and the caller
 * decides which row is open.
 */
@Composable
private fun SegmentLine(
    item: ListedSegment,
    text: String,
    open: Boolean,
    onToggle: () -> Unit,
    onStop: () -> Unit,
    onResume: () -> Unit,
    onRemove: () -> Unit,
    stopFrom: String? = null,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Only in-effect segments count as active; any other status is drawn with the faint tint and
    // muted text.
    val active = item.status == SegmentStatus.InEffect
    // Inactive rows are faint; in-effect exclusions are red, in-effect inclusions use the accent.
    val tint = when {
        !active -> colors.faint
        item.segment.isExclusion -> ExclusionRed
        else -> colors.accent
    }
    // A row whose text wraps onto a second line is top-aligned instead of vertically centred.
    var wraps by remember(text) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (open) Modifier.background(colors.accent.copy(alpha = 0.06f))
                else Modifier,
            ),
    ) {
        // The row reads wraps, which only onTextLayout below sets, so the first frame lays out
        // centred without padding, and a wrapped row switches to top alignment on the next
        // recomposition. Changing padding or alignment leaves the text's width unchanged, so the
        // line count does not flip back. heightIn keeps single-line rows at least 40dp tall.
        val rowModifier = Modifier
            .helpTopic("page.rule-row")
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .clickable(onClick = onToggle)
            .padding(vertical = if (wraps) WrappedRowPadding else 0.dp)
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = if (wraps) Alignment.Top else Alignment.CenterVertically,
        ) {
            // The 18dp icon box plus the 9dp row spacing gives the 27dp indent that SegmentActions
            // uses to line its content up under the text.
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        if (active) tint.copy(alpha = 0.14f) else colors.surface2,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                val painter = painterResource(
                    if (item.segment.isExclusion) Res.drawable.minus else Res.drawable.plus,
                )
                Icon(
                    painter = painter,
                    contentDescription = if (item.segment.isExclusion) "Exclude" else "Include",
                    modifier = Modifier.size(12.dp),
                    tint = tint,
                )
            }
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = if (active) colors.text else colors.muted,
                fontSize = 14.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                fontFamily = bodyFont,
                // Records whether the text needed more than one line.
                onTextLayout = { wraps = it.lineCount > 1 },
            )
            // Only starts-later and ended segments can carry a note from listedSegments, so
            // in-effect rows show none.
            item.dateNote?.let {
                Text(
                    it,
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFont,
                )
            }
            Icon(
                painter = painterResource(Res.drawable.chevron_down),
                contentDescription = if (open) "Close" else "Open",
                modifier = Modifier
                    .size(16.dp)
                    .rotate(if (open) 180f else 0f),
                tint = if (open) colors.accent else colors.faint,
            )
        }
        // The actions render inside the same Column, so the open row's light accent background
        // spans them too.
        if (open) {
            SegmentActions(item, onStop, onResume, onRemove, stopFrom)
        }
    }
}

/**
 * Expanded content of a row: the segment's raw clause in monospace, then one row of ActionTile
 * buttons. Each tile takes equal weight, so the row holds one or two tiles of equal width.
 */
@Composable
private fun SegmentActions(
    item: ListedSegment,
    onStop: () -> Unit,
    onResume: () -> Unit,
    onRemove: () -> Unit,
    stopFrom: String? = null,
) {
    val c = LocalCalendarColors.current
    val mono = LocalMonoFontFamily.current
    // Ended segments offer Resume, in-effect non-fixed ones offer Stop;
    // Remove is always shown.
    Column(
        modifier = Modifier.padding(start = 27.dp, bottom = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            item.segment.clause,
            color = c.faint,
            fontFamily = mono,
            fontSize = 10.5.sp,
        )
        Row(
            modifier = Modifier.padding(top = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A starts-later segment, or an in-effect fixed one, matches neither branch, which
            // leaves Remove as the only tile.
            when {
                item.status == SegmentStatus.Ended ->
                    ActionTile(
                        "Resume", painterResource(Res.drawable.repeat), true, c.accent,
                        onResume,
                        modifier = Modifier.helpTopic("page.rule-resume"),
                    )
                // The card's stopFrom overrides the default subtitle; when it is null the tile
                // reads "From this instance".
                item.status == SegmentStatus.InEffect && !item.segment.isFixed ->
                    ActionTile(
                        "Stop", rememberVectorPainter(Icons.Outlined.StopCircle), true, c.accent,
                        onStop,
                        subtitle = stopFrom ?: "From this instance",
                        modifier = Modifier.helpTopic("page.rule-stop"),
                    )
            }
            // Remove is outlined in the delete colour, unlike the filled Resume and Stop tiles.
            ActionTile(
                "Remove", rememberVectorPainter(Icons.Outlined.Delete), false, deleteAmber,
                onRemove,
                subtitle = "From all instances",
                modifier = Modifier.helpTopic("page.rule-remove"),
            )
        }
    }
}

// Action tile inside a row: an icon and a title above a subtitle.
@Composable
private fun RowScope.ActionTile(
    title: String,
    icon: Painter,
    filled: Boolean,
    colour: Color,
    onClick: () -> Unit,
    subtitle: String = "From this instance",
    modifier: Modifier = Modifier,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Filled tiles draw their icon and title in the background colour on a solid fill of colour;
    // outlined tiles use colour for both the content and the border.
    val fg = if (filled) c.bg else colour
    val shape = RoundedCornerShape(10.dp)
    // The caller's modifier goes first. The clip precedes the fill and clickable, so both the fill
    // and the touch ripple keep the rounded shape, and padding comes after clickable, so the whole
    // tile is the touch target. weight(1f) needs the RowScope receiver.
    val base = modifier
        .weight(1f)
        .clip(shape)
        .then(
            if (filled) Modifier.background(colour)
            else Modifier.border(1.dp, colour, shape)
        )
        .clickable(onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 8.dp)
    Column(
        modifier = base,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(icon, null, modifier = Modifier.size(15.dp), tint = fg)
            Text(
                title,
                color = fg,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
            )
        }
        // On filled tiles the subtitle uses the background colour at 82% alpha, which keeps it
        // lighter than the title; outlined tiles use the muted colour.
        Text(
            subtitle,
            color = if (filled) c.bg.copy(alpha = 0.82f) else c.muted,
            fontSize = 11.sp,
            fontFamily = bodyFont,
            lineHeight = 14.sp,
        )
    }
}

// region — Preview

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun RepeatsDetailCard_Preview() {
    // Maps segment bodies to display text; describe falls back to the raw body for any body not
    // listed here.
    val words = mapOf(
        "Wed" to "Every Wednesday",
        "Fri" to "Every Friday",
        "Sat" to "Every Saturday",
        "!BankHolidays" to "Excluding bank holidays",
    )
    // Supplies the light palette, since every composable in the card reads LocalCalendarColors.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        repeatsDetailCardPreviewContent(words)
    }
}

// endregion

/** Row for one listed segment of the repeats card. */
@Composable
private fun repeatsDetailCardItem(
    describe: (RuleSegment) -> String,
    openIndex: MutableState<Int?>,
    onStop: (RuleSegment) -> Unit,
    onResume: (RuleSegment) -> Unit,
    removing: MutableState<ListedSegment?>,
    stopFrom: String,
    item: ListedSegment,
) = SegmentLine(
    item = item,
    text = describe(item.segment),
    open = openIndex.value == item.segment.index,
    onToggle = { openIndex.value = if (openIndex.value == item.segment.index) null else item.segment.index },
    onStop = { onStop(item.segment) },
    onResume = { onResume(item.segment) },
    onRemove = { removing.value = item },
    stopFrom = stopFrom,
)

/** Date for a repeat's end line: the short form if it falls in this year, else with its year. */
private fun repeatEndLineDay(thisYear: Int, date: LocalDate): String =
    if (date.year == thisYear) shortDate(date) else "${shortDate(date)} ${date.year}"

/** Whether a segment's text wraps past one line. */
private fun segmentLineWraps(wraps: MutableState<Boolean>): Boolean = wraps.value

/**
 * Writes the wrap flag; segmentLineTextLayout calls it with the result of its line-count test.
 */
private fun setSegmentLineWraps(wraps: MutableState<Boolean>, value: Boolean) { wraps.value = value }

/**
 * Same rule as SegmentLine's onTextLayout: more than one laid-out line counts as wrapping.
 */
private fun segmentLineTextLayout(wraps: MutableState<Boolean>, result: androidx.compose.ui.text.TextLayoutResult) { setSegmentLineWraps(wraps, result.lineCount > 1) }

/**
 * Preview body: a fixed rule, series start and occurrence, with no-op callbacks.
 */
@Composable
private fun repeatsDetailCardPreviewContent(words: Map<String, String>) {
    val repeats = "Wed, {Fri, ENDS_ON(2026-09-18)}, {Sat, STARTS_ON(2026-11-07)}, !BankHolidays"
    // stopFrom and endLine are left at null, so no end line is drawn and the Stop tile shows its
    // default subtitle.
    RepeatsDetailCard(
        rule = repeats,
        seriesStart = LocalDate(2026, 9, 2),
        occurrence = LocalDate(2026, 10, 7),
        describe = { words[it.body] ?: it.body },
        onOpenRepeatSheet = {},
        onAdd = {},
        onStop = {},
        onResume = {},
        onRemove = {},
    )
}
