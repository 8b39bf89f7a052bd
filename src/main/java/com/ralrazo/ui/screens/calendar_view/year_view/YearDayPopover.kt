package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.x

import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.MONTH_SHORT
import com.ralrazo.NewEventAnchor
import com.ralrazo.models.EventInstance
import com.ralrazo.models.time
import com.ralrazo.ui.a11y.a11yHeading
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.screens.CompactAgendaRow
import com.ralrazo.ui.screens.calendar_view.week_view.routeContains
import com.ralrazo.ui.screens.relativeDay

import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate

import org.jetbrains.compose.resources.painterResource

/** Delays before the day preview opens on a cell hover/dwell (fast, but not on a
 *  passing sweep) and before it closes once the pointer leaves the cell (long
 *  enough to cross the gap onto the card). */
private const val OpenAfterMillis = 350L
private const val LeaveAfterMillis = 150L
private val CardGap = 8.dp
private val CardWidth = 300.dp
private val CardShape = RoundedCornerShape(10.dp)
private val CardListMaxHeight = 300.dp

/**
 * Pointer input for the host of the day cells: records where the pointer is, so
 * [YearDayPopoverLayer] can tell when it is on the route to the open card.
 */
internal fun Modifier.dayCardHost(popover: YearDayPopoverState): Modifier =
    pointerInput(popover) {
        awaitPointerEventScope {
            // This loop never ends on its own. It is cancelled and restarted when the popover key
            // changes.
            while (true) {
                val event = awaitPointerEvent()
                // When an event carries no changes, firstOrNull yields null, which clears
                // pointerAt just as Exit does.
                popover.pointerAt =
                    if (event.type == PointerEventType.Exit) null else event.changes.firstOrNull()?.position
            }
        }
    }

/** Tracks the open day-card popover, drawn above the grid via [YearDayPopoverLayer]. */
@Composable
internal fun rememberYearDayPopoverState() = remember { YearDayPopoverState() }

/**
 * Draws the open day card next to its anchor cell. Hovering a cell opens the card
 * after a short dwell; leaving closes it after a short delay unless the pointer is
 * on the card or on the route to it; hovering another day retargets the card.
 */
@Composable
internal fun YearDayPopoverLayer(
    state: CalendarState,
    popover: YearDayPopoverState,
    events: List<EventInstance>,
    containerWidth: Dp,
) {
    // The pointer is "on the route" between the anchored cell and the card; while
    // it is, the close timer doesn't start.
    val onRoute by remember(popover) {
        // derivedStateOf reads pointerAt on every move but only notifies readers when the Boolean
        // result flips. The effect above therefore restarts on route entry or exit, not on each
        // pointer event.
        derivedStateOf {
            val open = popover.open
            val card = popover.card
            val at = popover.pointerAt
            open != null && card != null && at != null && routeContains(open.cell, card, at)
        }
    }
    // Each key change cancels the running effect and restarts it. A pending delay therefore only
    // completes if hovered, onCard and onRoute all stay unchanged for its whole length. That is
    // what makes the open dwell and the close grace period work.
    LaunchedEffect(popover.hovered, popover.onCard, onRoute) {
        val open = popover.open
        val hovered = popover.hovered
        // Branch order matters. The keep-open check comes before the hovered == null branch, so
        // leaving a cell toward the card or along the route never starts the close timer.
        when {
            // Nothing open: open only after a dwell → fast, but not on a passing sweep.
            open == null -> { if (hovered != null) { delay(OpenAfterMillis); popover.show(hovered) } }
            // Over the open day, on the card, or on the route to it — keep it open.
            hovered?.date == open.date || popover.onCard || onRoute -> Unit
            // Left to empty space (not the route) → close shortly after.
            hovered == null -> { delay(LeaveAfterMillis); popover.close() }
            // Moved onto another day cell: retarget to it (keeps it open).
            else -> popover.show(hovered)
        }
    }
    // This early return comes after the effect so that the dwell timer still runs while nothing is
    // open.
    val open = popover.open ?: return
    // Measure the card, then absolutely place both it and the arrow in one layout:
    // the arrow points at the anchor cell, centered on it horizontally (clamped by
    // the card's edges), and sits between the card and the cell.
    val measure = remember(open, containerWidth, popover) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // Minimum constraints are dropped so each child keeps its natural size even when
                // the layer is stretched.
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                // Children are taken by index in content order: the card, then the down arrow,
                // then the up arrow. Reordering the content breaks this.
                val cardP = measurables[0].measure(loose)
                // Two arrow glyphs so we can mirror them vertically (up-pointing when
                // the card is below the cell, down-pointing when above) without
                // waiting a frame to measure its height.
                val arrowDown = measurables[1].measure(loose)   // points down: card above cell
                val arrowUp = measurables[2].measure(loose)     // points up: card below cell
                val gap = CardGap.roundToPx(); val margin = 4.dp.roundToPx()
                val cell = open.cell
                // Cell coordinates are used directly as placement coordinates, so this layer must
                // share the cells' origin. In the clamp below, coerceAtLeast keeps the upper bound
                // from falling under margin. For example, with a 280 px container and a 300 px
                // card, the card is pinned at margin instead of coerceIn throwing.
                val cx = cell.center.x.toInt()
                // Centre the card horizontally on the anchor cell, clamped to the window.
                val x = (cx - cardP.width / 2).coerceIn(margin, (containerWidth.roundToPx() - cardP.width - margin).coerceAtLeast(margin))
                // Place the card above the cell when there is room for it; otherwise below.
                val above = cell.top.toInt() - gap - cardP.height >= margin
                // For example, with cell top 200, gap 8 and card height 150: 200 - 8 - 150 = 42,
                // which is at least margin, so the card goes above with y = 42.
                val y = if (above) cell.top.toInt() - gap - cardP.height else cell.bottom.toInt() + gap
                val arrowP = if (above) arrowDown else arrowUp
                // Centre the arrow on the cell's x, clamped so it stays within the card.
                // Overlap the card edge by a pixel so the seam can't show a background
                // gap between the arrow and the card.
                val arrowOverlap = 1.dp.roundToPx()
                val arrowPad = 14.dp.roundToPx()  // arrow must stay this far in from the card corners
                // For example, with the card at x = 10, width 300, pad 14 and arrow width 18, the
                // arrow's x is clamped to [24, 296]. coerceAtLeast keeps the range valid if the
                // card is ever narrower than two pads plus the arrow.
                val ax = (cx - arrowP.width / 2).coerceIn(x + arrowPad, (x + cardP.width - arrowPad - arrowP.width).coerceAtLeast(x + arrowPad))
                // Above the cell, the arrow's top sits one overlap into the card's bottom edge.
                // Below the cell, its bottom sits one overlap into the card's top edge.
                val ay = if (above) y + cardP.height - arrowOverlap else y - arrowP.height + arrowOverlap
                // The layer takes the full available area, so offsets placed here line up with the
                // cell rect.
                return layout(constraints.maxWidth, constraints.maxHeight) {
                    cardP.place(x, y)
                    // Publish the card's rect so the pointer can route across the gap.
                    val rect = Rect(x.toFloat(), y.toFloat(), (x + cardP.width).toFloat(), (y + cardP.height).toFloat())
                    // Writing only on change keeps each layout pass from invalidating the route
                    // check, which reads card.
                    if (rect != popover.card) popover.card = rect
                    arrowP.place(ax, ay)
                }
            }
        }
    }
    // The card and both arrows are measured; only the arrow facing the cell is placed.
    Layout(
        modifier = Modifier,
        measurePolicy = measure,
        content = {
            DayCard(
                // Tracks whether the pointer is over the card itself.
                modifier = Modifier.pointerInput(popover) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only Enter and Exit change onCard; other event types leave it as is.
                            when (event.type) {
                                PointerEventType.Enter -> popover.onCard = true
                                PointerEventType.Exit -> popover.onCard = false
                            }
                        }
                    }
                },
                state = state, date = open.date, events = events,
                // Close (×) dismisses the card outright.
                onClose = popover::close,
                onNew = { popover.close(); state.startNewEvent(open.date, anchor = NewEventAnchor(open.cellInWindow)) },
                onOpen = { instance -> popover.close(); state.openEventDetail(instance.event, instance.occurrenceDate) },
            )
            DayCardTail(pointsDown = true)   // card above the cell
            DayCardTail(pointsDown = false)  // card below the cell
        },
    )
}

/**
 * The card body: a header row with the date ("Fri 12 Jun"), a relative-day label
 * and a close (×) button; the day's events in a scrollable list; and a full-width
 * "+ New" that starts a new all-day event on the day.
 */
@Composable
private fun DayCard(
    modifier: Modifier, state: CalendarState, date: LocalDate, events: List<EventInstance>,
    onClose: () -> Unit, onNew: () -> Unit, onOpen: (EventInstance) -> Unit,
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // All-day and multi-day events first, then timed ones, each by start time.
    val full = events.sortedWith(compareBy({ !it.allDay && !it.spansDays() }, { it.event.time }))
    Column(
        modifier = modifier
            .width(CardWidth)
            .shadow(8.dp, CardShape)
            .clip(CardShape)
            .background(c.surface)
            .border(1.dp, c.border, CardShape)
            // Absorb presses so they don't fall through to the grid beneath the card.
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent(PointerEventPass.Final).changes.forEach { it.consume() } } }
            .padding(start = 14.dp, top = 10.dp, end = 10.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: "Fri 12 Jun", relative-day label and close (×).
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label uses the English enum name, for example FRIDAY becomes "Fri". For June,
            // monthNumber 6 indexes MONTH_SHORT[5].
            Text(
                text = date.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() } +
                    " ${date.dayOfMonth} ${MONTH_SHORT[date.monthNumber - 1]}",
                modifier = Modifier.a11yHeading(),
                color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                fontFamily = LocalHeaderFontFamily.current,
            )
            Text(
                text = relativeDay(state.today, date),
                modifier = Modifier.padding(start = 8.dp).weight(1f),
                color = c.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = inter,
            )
            Box(
                modifier = Modifier.size(24.dp).clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onClose)
                    .a11yLabel("Close", Role.Button),
                contentAlignment = Alignment.Center,
            ) { Icon(painterResource(Res.drawable.x), null, Modifier.size(13.dp), c.muted) }
        }
        // The day's events — a scrollable list capped at [CardListMaxHeight], so a
        // long day doesn't run off the card.
        Column(
            modifier = Modifier.padding(end = 4.dp).heightIn(max = CardListMaxHeight).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // When events is empty, full is empty too, so only this label shows.
            if (events.isEmpty()) Text("No events", color = c.muted, fontSize = 13.sp, fontFamily = inter)
            // Rows come from the sorted list, not from events in their given order.
            full.forEach { e -> CompactAgendaRow(e, state) { onOpen(e) } }
        }
        // Full-width accent "+ New".
        Box(
            modifier = Modifier.padding(end = 4.dp).fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(c.accent)
                .clickable(onClick = onNew)
                .a11yLabel("New On This Day", Role.Button)
                .padding(vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("+ New", color = c.bg, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
        }
    }
}

/** A small triangle in the card's color, pointing down (card above the cell) or
 *  up (card below it). Filled with the card surface and outlined on its two
 *  slanted sides only — the mating card edge shows no line — closing at the base. */
@Composable
private fun DayCardTail(pointsDown: Boolean) {
    val c = LocalCalendarColors.current
    Canvas(modifier = Modifier.size(width = 18.dp, height = 9.dp)) {
        // When pointing down, the base runs along the top edge and the tip sits at the bottom
        // centre. At 18 × 9 dp that puts the tip at (9, 9) dp.
        val baseY = if (pointsDown) 0f else size.height
        val tipX = size.width / 2f
        val tipY = if (pointsDown) size.height else 0f
        val path = Path().apply {
            moveTo(0f, baseY)
            lineTo(tipX, tipY)
            lineTo(size.width, baseY)
            close()
        }
        // The fill is drawn first so the border strokes land on top of it.
        drawPath(path, color = c.surface)
        // Outline just the two slanted edges (base → tip → base), not the base.
        val stroke = 1.dp.toPx()
        drawLine(c.border, Offset(0f, baseY), Offset(tipX, tipY), stroke)
        drawLine(c.border, Offset(tipX, tipY), Offset(size.width, baseY), stroke)
    }
}
