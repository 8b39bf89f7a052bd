/*
 * Draws one day of the week view as a horizontal row where x is time of day and y splits into the
 * all-day band and lanes of timed blocks. The day's precomputed layout is turned into title slots,
 * per-event geometry and edge blocks. `heldEdges` uses the edge blocks to decide which blocks
 * scrolled out of the pane get parked tabs, and how visible each spill title is. The row then
 * emits its children in a fixed order, so later ones paint over earlier ones: grid, cut, create
 * input, all-day strip, blocks, titles, tabs, ghost, clock lines, stickers, words, now line.
 * Resize zones are collected into a list while the blocks are composed, and the row's resize input
 * reads that list during gestures.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data_classes.hours
import com.ralrazo.data_classes.minutes
import com.ralrazo.models.EventInstance
import com.ralrazo.models.isPointInTime
import com.ralrazo.ui.adaptive.prefersReducedMotion
import com.ralrazo.ui.calendar.MovedSticker
import com.ralrazo.ui.calendar.MovedStickerInside
import com.ralrazo.ui.calendar.ResizeEdge
import com.ralrazo.ui.calendar.ResizeZone
import com.ralrazo.ui.calendar.edgeGrab
import com.ralrazo.ui.calendar.halfHourLines
import com.ralrazo.ui.calendar.movedFromText
import com.ralrazo.ui.calendar.resizeEdgeInput
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.screens.calendar_view.resolveEventColor
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Horizontal gap between a bar's right edge and a right-hand spill title.
 */
private val SpillGap = 4.dp
/**
 * Duration of the scroll animation when a held tab is tapped; it is not used when reduced motion
 * is preferred.
 */
private const val RevealMillis = 320
/**
 * Upper bound on any spill title's width, and the fixed width given to staggered spill titles.
 */
private val MaxSpillWidth = 180.dp
/**
 * Base height of one stair line, which is multiplied by the week type scale before use.
 */
private val StairLineHeight = 16.dp
/**
 * Blocks shorter than this get no moved sticker.
 */
private val MovedStickerMinBlock = 20.dp
/**
 * Reminders take part in held-edge detection as a block this narrow instead of their bar width.
 */
private const val ReminderEdgeWidth = 9f
/**
 * Cache size given to every text measurer made in this file.
 */
private const val RowMeasureCache = 64

/**
 * One day of the week view laid out along the hour axis: hour grid, all-day strip,
 * timed blocks with their labels and held tabs, clock marks and the now line.
 */
@Composable
internal fun TransposedDayRow(
    layout: DayLayout,
    date: LocalDate,
    today: LocalDate,
    colors: CalendarColors,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    paneWidth: Dp,
    scrollState: ScrollState,
    density: Density,
    nowHour: Float? = null,
    createDragInput: Modifier? = null,
    createDrag: CreateDrag? = null,
    clock: WeekRowClock = WeekRowClock(),
    lineAt: Float? = null,
    hourMarks: List<Int> = (0..24).map { it * 60 },
    rowResize: RowResize? = null,
    onEventTap: (EventInstance, Dp, Dp) -> Unit,
) {
    // Height values here are plain floats in dp units and are wrapped with `.dp` where a Dp is
    // needed. For example, a row of 120 with a 24 band leaves a timed height of 96.
    val isToday = date == today
    val timedHeight = layout.rowHeightDp - layout.bandHeightDp
    // The scroll offset converted to dp lets children place content relative to the visible pane
    // rather than the row's start.
    val horizontalScroll = with(density) { scrollState.value.toDp() }
    val hourWidth = LocalHourWidth.current
    // For example, 60dp per hour across a 24-hour axis gives a 1440dp row.
    val rowWidth = hourWidth * LocalWeekAxisHours.current
    // The cut arrives in hours and is scaled to a dp range. For example, 2..3 at 60dp per hour
    // becomes 120dp..180dp.
    val cut = clock.cut?.let { (hourWidth * it.start)..(hourWidth * it.endInclusive) }
    // The span the blocks steer around: the cut, or else the clock words when they stand outside it.
    val clockGap = cut
        ?: clock.words
            ?.takeIf { !clock.wordsInCut }
            ?.let {
                (hourWidth * clock.wordsAt - ClockWordsHalfWidth)..(hourWidth * clock.wordsAt + ClockWordsHalfWidth)
            }
    // Filled while the timed blocks are composed below; read by the resize input.
    val resizeRegions = mutableListOf<ResizeZone>()
    // Today's row is tinted; other days keep a transparent background.
    val rowModifier = Modifier.width(rowWidth).height(layout.rowHeightDp.dp)
        .background(if (isToday) colors.accentBg else Color.Transparent)
    // The resize input is attached only when resizing is enabled. It gets the zone list as a
    // lambda, so it sees the zones added later in this composition. Pointer x is turned into
    // hours: 300px over a 60dp hour at density 2 (120px) gives 2.5 hours.
    val edgeRowModifier = if (rowResize == null) rowModifier else rowModifier.resizeEdgeInput(
        { resizeRegions },
        { zone: ResizeZone, at: Offset -> with(density) { rowResize.onStart(zone, at.x / hourWidth.toPx()) } },
        { zone: ResizeZone, at: Offset ->
            with(density) { rowResize.onMove(zone, at.x / hourWidth.toPx(), at.y.toDp()) }
        },
        rowResize.onEnd,
    )
    // Children are stacked in declaration order, so each later element paints above the earlier
    // ones.
    Box(modifier = edgeRowModifier) {
        // One vertical line per hour mark, with minutes mapped to x as minute / 60 × hour width.
        // For example, minute 90 lands at 1.5 hour widths.
        Canvas(Modifier.fillMaxSize()) {
            for (minute in hourMarks) {
                val lineX = minute / 60f * hourWidth.toPx()
                drawLine(colors.divider, Offset(lineX, 0f), Offset(lineX, size.height), strokeWidth = 1.dp.toPx())
            }
            // Fainter, thinner half-hour lines appear only when an hour is at least
            // `HalfHourLineMinWidth` wide.
            val halfHours = if (hourWidth.value >= HalfHourLineMinWidth) halfHourLines(hourMarks) else emptyList()
            for (minute in halfHours) {
                val halfHourX = minute / 60f * hourWidth.toPx()
                drawLine(
                    colors.divider.copy(alpha = 0.4f),
                    Offset(halfHourX, 0f),
                    Offset(halfHourX, size.height),
                    strokeWidth = 0.5.dp.toPx(),
                )
            }
        }
        // The cut is drawn before the blocks so that it sits beneath them.
        if (cut != null) {
            ClockCut(cut.start, cut.endInclusive - cut.start, layout.rowHeightDp.dp, horizontalScroll)
        }
        // The create-drag input covers the whole row but is emitted before the strip and blocks,
        // which therefore lie above it.
        if (createDragInput != null) {
            Box(Modifier.matchParentSize().then(createDragInput))
        }
        // Taps in the all-day strip report their y position as half the band height.
        AllDayStrip(layout.allDayEvents, paneWidth, scrollState, density, colors, inter, theme) { instance, centreX ->
            onEventTap(instance, centreX, AllDayEventBandHeight / 2)
        }

        // The stair of staggered titles starts just below the band and uses the timed height minus
        // padding at top and bottom.
        val stairTop = layout.bandHeightDp.dp + EventPadding
        val stairRoom = (timedHeight - 2 * EventPadding.value).dp
        val stairLine = StairLineHeight * LocalWeekTypeScale.current
        val titleSlots = rowTitleSlots(layout, hourWidth, inter, timedHeight.dp, stairTop, stairLine, stairRoom)
        // Reminder titles that would run into a bar are drawn in a strip at the row's foot.
        val footTitles = reminderTitlesOnBars(layout.timedEvents, titleSlots, hourWidth, inter)
        // One stair line is reserved at the row's foot only when some reminder title has to move
        // there; otherwise the bars keep the full timed height.
        val footRoom = if (footTitles.isEmpty()) 0f else stairLine.value
        val barsHeight = timedHeight - footRoom
        // A zero lane count falls back to the full height, which avoids a division by zero. For
        // example, 96 split over 3 lanes gives lanes of 32.
        val laneHeight = if (layout.laneCount > 0) barsHeight / layout.laneCount else barsHeight
        val footTop = (layout.bandHeightDp + barsHeight).dp
        // On today the accent tint is composited over the background, so title backings match the
        // tinted row.
        val titleBacking = if (isToday) colors.accentBg.compositeOver(colors.bg) else colors.bg

        // Geometry for each timed event, with indices matching `layout.timedEvents`. Overlapping
        // events fill one lane and the others span the whole bar area. Height is the effective
        // height minus twice `EventPadding`, never below 6dp. A staggered title sits on stair step
        // `index`; otherwise a `labelLane` gives the top of that lane. With neither, both slot
        // values stay null and callers fall back to the block.
        val placed = layout.timedEvents.mapIndexed { idx, info ->
            val slot = titleSlots[idx]?.takeIf { it.isStaggered }
            // A stair step is the smaller of one line and an equal share of the stair room. For
            // example, 80 over 6 titles gives about 13.3, which is below 16.
            val slotHeight = slot?.let { stairLine.coerceAtMost(stairRoom / it.count) }
            val effectiveHeight = if (info.hasOverlap) laneHeight else barsHeight
            val laneTop = (layout.bandHeightDp + laneHeight * info.lane).dp
            PlacedEvent(
                info = info,
                blockLeft = blockLeftOf(info, hourWidth),
                blockWidth = blockWidthOf(info, hourWidth),
                blockTop = laneTop + EventPadding,
                blockHeight = (effectiveHeight - 2 * EventPadding.value).dp
                    .coerceAtMost(effectiveHeight.dp)
                    .coerceAtLeast(6.dp),
                staggered = slot != null,
                slotTop = slot?.let { stairTop + slotHeight!! * it.index }
                    ?: info.labelLane?.let { (layout.bandHeightDp + laneHeight * it).dp + EventPadding },
                slotHeight = slotHeight ?: info.labelLane?.let { (laneHeight - 2 * EventPadding.value).dp },
            )
        }

        val measurer = rememberTextMeasurer(RowMeasureCache)
        val tabMeasure = TabMeasure(measurer, LocalTextStyle.current, inter, density)
        val tabScope = rememberCoroutineScope()
        val reduceMotion = prefersReducedMotion()
        // Keys are indices into `placed`, which lets held tabs and insets be traced back to their
        // events.
        val edgeBlocks = placed.withIndex().map { (idx, p) ->
            val width = if (p.info.event.event.kind.isPointInTime) ReminderEdgeWidth.dp else p.blockWidth
            EdgeBlock(idx, p.blockLeft.value, width.value, p.blockTop.value, p.blockHeight.value)
        }

        fun timeOf(key: Int) = formatStartTime(placed[key].info.event.event)

        // `heldEdges` gets the scroll offset and pane width in dp. It also gets a check on whether
        // a block's start time fits upright at a given height. The result supplies the tabs, left
        // insets and title alphas used below.
        val held = heldEdges(edgeBlocks, horizontalScroll.value, paneWidth.value) { key: Int, height: Float ->
            tabMeasure.isUpright(timeOf(key), height)
        }

        placed.forEachIndexed { idx, p ->
            val info = p.info
            // Reminders draw only their tick in this pass; their titles are drawn in the label
            // pass.
            if (info.event.event.kind.isPointInTime) {
                ReminderWeekTick(info.event, p.blockLeft, p.blockTop, p.blockHeight, theme, onEventTap)
                return@forEachIndexed
            }
            // Stopped events are drawn as a stopped tab only. They are skipped by resizing, by the
            // label pass and by the moved stickers.
            if (info.stoppedAtLine) {
                StoppedTab(
                    info,
                    hourWidth * info.startHour,
                    hourWidth * info.endHour,
                    p.blockTop,
                    p.blockHeight,
                    horizontalScroll,
                    theme,
                    inter,
                    onEventTap,
                )
                return@forEachIndexed
            }
            // Resize zones are recorded only for events that are not read-only, and only when the
            // row supports resizing.
            val resizable = rowResize != null && !info.event.isReadOnly
            if (resizable) {
                with(density) {
                    val grab = edgeGrab(p.blockWidth.value).toPx()
                    val left = p.blockLeft.toPx()
                    val right = (p.blockLeft + p.blockWidth).toPx()
                    val top = p.blockTop.toPx()
                    val bottom = (p.blockTop + p.blockHeight).toPx()
                    // A move zone covers the whole block only when the event lies entirely in this
                    // day. Each edge zone, `edgeGrab` wide, is added only on a side that does not
                    // continue into another day.
                    if (!info.continuesBefore && !info.continuesAfter) {
                        resizeRegions += ResizeZone(info.event, ResizeEdge.Move, Rect(left, top, right, bottom))
                    }
                    if (!info.continuesBefore) {
                        resizeRegions += ResizeZone(info.event, ResizeEdge.Start, Rect(left, top, left + grab, bottom))
                    }
                    if (!info.continuesAfter) {
                        resizeRegions += ResizeZone(info.event, ResizeEdge.End, Rect(right - grab, top, right, bottom))
                    }
                }
            }
            val block = edgeBlocks.firstOrNull { it.key == idx }
            // The scroll offset passed in is pushed right by any held inset, so the block's
            // content shifts past a parked edge. The last argument is the visible right limit,
            // less the widest later tab beside the block. For example, scroll 200, pane 320 and a
            // 24-wide tab give 496.
            TimedEventBlock(
                info,
                p.blockLeft,
                p.blockWidth,
                p.blockTop,
                p.blockHeight,
                horizontalScroll + (block?.let { held.leftInsetFor(it) } ?: 0f).dp,
                colors,
                inter,
                theme,
                onEventTap,
                cut,
                clockGap,
                resizable,
                date,
                held.wordsOf(idx),
                (horizontalScroll.value + paneWidth.value - laterTabOver(held, p)).dp,
            )
        }

        // Titles are drawn in a second pass so they paint over every block, not only over earlier
        // ones.
        placed.forEachIndexed { idx, p ->
            val info = p.info
            if (info.stoppedAtLine) return@forEachIndexed
            val spillAlpha = held.wordsOf(idx)
            if (info.event.event.kind.isPointInTime) {
                // Reminder titles chosen for the foot go into the foot strip. Otherwise they use
                // their slot, or the block's own top and height. A title whose alpha is zero or
                // below is skipped.
                val atFoot = p.info in footTitles
                if (spillAlpha <= 0f) return@forEachIndexed
                Box(Modifier.alpha(spillAlpha)) {
                    ReminderWeekTitle(
                        info.event,
                        p.blockLeft,
                        if (atFoot) footTop else p.slotTop ?: p.blockTop,
                        if (atFoot) footRoom.dp else p.slotHeight ?: p.blockHeight,
                        colors,
                        inter,
                        onEventTap,
                        titleBacking,
                    )
                }
                return@forEachIndexed
            }
            when (info.labelMode) {
                // A right spill starts `SpillGap` past the bar's end. Its width comes from the
                // free hours before the next event, capped at `MaxSpillWidth`. Staggered titles
                // instead always get `MaxSpillWidth`.
                LabelMode.SpillRight -> {
                    val spillWidth = if (p.staggered) MaxSpillWidth else spillRightWidthOf(info, hourWidth)
                    SpillLabel(
                        info.event,
                        p.blockLeft + p.blockWidth + SpillGap,
                        p.slotTop ?: p.blockTop,
                        spillWidth,
                        p.slotHeight ?: p.blockHeight,
                        info.hasOverlap,
                        false,
                        colors,
                        inter,
                        !p.staggered,
                        titleBacking,
                        { onEventTap(info.event, p.blockLeft + p.blockWidth / 2, p.blockTop) },
                        info.timeRangeText,
                        info.startTimeText,
                        spillAlpha,
                    )
                }
                // A left spill ends `EventInset` before the bar's start. Its width comes from the
                // free hours since the previous event ends.
                LabelMode.SpillLeft -> {
                    val spillWidth = if (p.staggered) MaxSpillWidth else spillLeftWidthOf(info, hourWidth)
                    SpillLabel(
                        info.event,
                        p.blockLeft - EventInset - spillWidth,
                        p.slotTop ?: p.blockTop,
                        spillWidth,
                        p.slotHeight ?: p.blockHeight,
                        info.hasOverlap,
                        true,
                        colors,
                        inter,
                        !p.staggered,
                        titleBacking,
                        { onEventTap(info.event, p.blockLeft + p.blockWidth / 2, p.blockTop) },
                        info.timeRangeText,
                        info.startTimeText,
                        spillAlpha,
                    )
                }
                else -> Unit
            }
        }

        // Each held tab scrolls its block into view when tapped.
        held.tabs.forEach { tab ->
            val p = placed[tab.key]
            val block = edgeBlocks.first { it.key == tab.key }
            HeldEdgeTab(tab, p.info.event, blockColoursOf(p.info.event, theme), inter) {
                tabScope.launch {
                    // Scroll the held block into view.
                    val target = with(density) {
                        // For a later tab, the block's right edge is aligned to the pane's right
                        // edge, but the scroll stops no farther than the block's left edge, so a
                        // block wider than the pane shows its start. For example, left 900, width
                        // 100 and pane 320 give 680, while width 500 gives 1080, capped to 900.
                        // The target is then kept within the scroll range.
                        if (tab.side == HeldSide.Later) {
                            (block.left + block.width - paneWidth.value).coerceAtMost(block.left).dp.roundToPx()
                        } else {
                            block.left.dp.roundToPx()
                        }
                    }.coerceIn(0, scrollState.maxValue)
                    // With reduced motion the row jumps straight to the target; otherwise it
                    // animates over `RevealMillis`.
                    if (reduceMotion) {
                        scrollState.scrollTo(target)
                    } else {
                        scrollState.animateScrollTo(target, tween(RevealMillis))
                    }
                }
            }
        }

        // The ghost spans the timed area. Its hour range is turned into minutes, passed through
        // `clock.timeline.span`, and turned back into hours. For example, 9.5 becomes 570 minutes.
        if (createDrag != null) {
            CreateDragGhost(
                createDrag,
                (layout.bandHeightDp + EventPadding.value).dp,
                (timedHeight - 2 * EventPadding.value).dp,
            ) { start: Float, end: Float ->
                val (from, to) = clock.timeline.span((start * 60).toInt(), (end * 60).toInt())
                from / 60f to to / 60f
            }
        }
        if (lineAt != null) {
            ClockLine(hourWidth * lineAt, layout.rowHeightDp.dp)
        }
        // The seam line is drawn only when the clock has one, at its position on the hour axis.
        if (clock.seamAt != null) {
            ClockLine(hourWidth * clock.seamAt, layout.rowHeightDp.dp)
        }
        // Moved stickers sit at the bottom of blocks that record a previous start minute. Stopped
        // blocks and blocks shorter than `MovedStickerMinBlock` get none.
        placed.filter {
            it.info.movedFromMinute != null && !it.info.stoppedAtLine && it.blockHeight >= MovedStickerMinBlock
        }.forEach { p ->
            MovedSticker(
                movedFromText(p.info.movedFromMinute!!),
                resolveEventColor(p.info.event.event, theme),
                inter,
                p.blockLeft,
                p.blockWidth,
                p.blockTop + p.blockHeight,
                MovedStickerInside,
            )
        }
        clock.words?.let {
            ClockWords(it, hourWidth * clock.wordsAt, layout.rowHeightDp.dp)
        }
        // The now line is emitted last so it sits above everything in the row. A dot marks its top
        // end. For example, 10.5 hours at 60dp per hour puts it at 630dp.
        if (nowHour != null) {
            Canvas(Modifier.fillMaxSize()) {
                val nowX = nowHour * hourWidth.toPx()
                drawLine(NowLineColor, Offset(nowX, 0f), Offset(nowX, size.height), strokeWidth = 2.dp.toPx())
                drawCircle(NowLineColor, radius = 4.dp.toPx(), center = Offset(nowX, 0f))
            }
        }
    }
}

/** The widest later-side held tab that overlaps the block vertically, or 0. */
private fun laterTabOver(held: HeldEdges, p: PlacedEvent): Float =
    held.tabs.filter {
        // The comparisons are strict, so a tab whose edge only touches the block's top or bottom
        // does not count.
        it.side == HeldSide.Later &&
            it.top < (p.blockTop + p.blockHeight).value &&
            it.top + it.height > p.blockTop.value
    }.maxOfOrNull { it.width } ?: 0f

/**
 * The start hour is scaled to dp, moved right by `EventInset` and back by 4. For example, 9 hours
 * at 60dp per hour gives 540 + `EventInset` − 4.
 */
private fun blockLeftOf(info: EventLayout, hourWidth: Dp): Dp =
    (info.startHour * hourWidth.value + EventInset.value - 4).dp

/**
 * Very short events are widened to 8dp. For example, 5 minutes at 60dp per hour would be 5dp.
 */
private fun blockWidthOf(info: EventLayout, hourWidth: Dp): Dp =
    ((info.endHour - info.startHour) * hourWidth.value).dp.coerceAtLeast(8.dp)

/**
 * The room is taken from the gap in hours between this event's end and the next event's start.
 */
private fun spillRightWidthOf(info: EventLayout, hourWidth: Dp): Dp =
    spillRoom(info.nextStartHour - info.endHour, hourWidth).dp.coerceAtMost(MaxSpillWidth)

/**
 * The room is taken from the gap in hours between the previous event's end and this event's start.
 */
private fun spillLeftWidthOf(info: EventLayout, hourWidth: Dp): Dp =
    spillRoom(info.startHour - info.prevEndHour, hourWidth).dp.coerceAtMost(MaxSpillWidth)

/**
 * The reminders whose un-staggered title would run into one of the row's bars;
 * their titles are drawn at the row's foot instead.
 */
@Composable
private fun reminderTitlesOnBars(
    events: List<EventLayout>,
    titleSlots: Map<Int, TitleSlot>,
    hourWidth: Dp,
    inter: FontFamily,
): Set<EventLayout> {
    // Bars are the dp spans of all events that are not point-in-time; with no bars, no title can
    // collide.
    val measurer = rememberTextMeasurer(RowMeasureCache)
    val titleStyle = LocalTextStyle.current.merge(reminderTitleStyle(inter))
    val textColor = LocalCalendarColors.current.text
    val density = LocalDensity.current
    val bars = events.filterNot { it.event.event.kind.isPointInTime }
        .map { blockLeftOf(it, hourWidth) to (blockLeftOf(it, hourWidth) + blockWidthOf(it, hourWidth)) }
    if (bars.isEmpty()) return emptySet()
    // Staggered reminder titles are left out because they sit on the stair rather than in line
    // with the bars. Overlap is strict, so a title that only touches a bar's edge stays in place.
    return events.withIndex().filter { (idx, info) ->
        if (!info.event.event.kind.isPointInTime) return@filter false
        if (titleSlots[idx]?.isStaggered == true) return@filter false
        val labelText = composedEventName(info.event.title, info.event.qualifier, textColor)
        val labelWidth = with(density) { measurer.measure(labelText, titleStyle).size.width.toDp() }
        val labelLeft = blockLeftOf(info, hourWidth)
        val labelRight = labelLeft + reminderTitleReach(labelWidth)
        bars.any { (barLeft, barRight) -> barLeft < labelRight && barRight > labelLeft }
    }.map { it.value }.toSet()
}

/**
 * Gives each event that needs a title line the slot chosen by `placeTitles`, keyed by its index in
 * `layout.timedEvents`. Point-in-time reminders and spill labels ask for a horizontal span and a
 * preferred vertical band. Events with other label modes ask for nothing.
 */
@Composable
private fun rowTitleSlots(
    layout: DayLayout,
    hourWidth: Dp,
    inter: FontFamily,
    timedHeight: Dp,
    ladderTop: Dp,
    ladderLine: Dp,
    ladderSpace: Dp,
): Map<Int, TitleSlot> {
    val measurer = rememberTextMeasurer(RowMeasureCache)
    val titleStyle = LocalTextStyle.current.merge(reminderTitleStyle(inter))
    val textColor = LocalCalendarColors.current.text
    val density = LocalDensity.current
    val timedTop = layout.bandHeightDp
    // At least one lane is assumed, so a row with no lanes still divides safely.
    val rowLaneHeight = timedHeight.value / maxOf(layout.laneCount, 1)
    val centre = timedTop + timedHeight.value / 2
    // A single line centred in the timed area, for reminders and titles without a lane.
    val singleLine = (centre - ladderLine.value / 2) to (centre + ladderLine.value / 2)
    fun laneRange(lane: Int) =
        (timedTop + rowLaneHeight * lane) to (timedTop + rowLaneHeight * (lane + 1))
    // Each title's horizontal span: a reminder's title after its tick, a spill label beside its bar.
    val requests = layout.timedEvents.withIndex().mapNotNull { (index, info) ->
        val barLeft = blockLeftOf(info, hourWidth)
        val span = when {
            info.event.event.kind.isPointInTime -> {
                val labelText = composedEventName(info.event.title, info.event.qualifier, textColor)
                val labelWidth = with(density) { measurer.measure(labelText, titleStyle).size.width.toDp() }
                barLeft to (barLeft + reminderTitleReach(labelWidth))
            }
            info.labelMode == LabelMode.SpillRight -> {
                val spillLeft = barLeft + blockWidthOf(info, hourWidth) + SpillGap
                spillLeft to (spillLeft + spillTitleWidth(info.event, spillRightWidthOf(info, hourWidth), inter, measurer))
            }
            info.labelMode == LabelMode.SpillLeft -> {
                val spillRight = barLeft - EventInset
                val spillLeft = spillRight - spillTitleWidth(info.event, spillLeftWidthOf(info, hourWidth), inter, measurer)
                spillLeft to spillRight
            }
            else -> return@mapNotNull null
        }
        val isPoint = info.event.event.kind.isPointInTime
        // An event's reserved band is its explicit label lane, or else its own lane when it
        // overlaps others. Reminders always use the centred single line.
        val reservedLane = info.labelLane ?: info.lane.takeIf { info.hasOverlap }
        val pair = when {
            isPoint -> singleLine
            reservedLane != null -> laneRange(reservedLane)
            else -> singleLine
        }
        index to RowTitle(TitleSpan(span.first.value, span.second.value), pair.first, pair.second, isPoint)
    }
    // `placeTitles` keys its result by position in `requests`. Events without a request were
    // dropped, so positions are mapped back to event indices. For example, if event 0 needs no
    // title, event 1 is at position 0.
    val slots = placeTitles(requests.map { it.second }, ladderTop.value, ladderLine.value, ladderSpace.value)
    return slots.entries.associate { (position, slot) -> requests[position].first to slot }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun TransposedDayRow_Preview() {
    // Two sample events: a 30-minute one at 9 and a two-hour tagged one at 11.
    val events = listOf(
        previewEventInstance("preview-standup", "Morning standup", 9, duration = minutes(30)),
        previewEventInstance("preview-review", "Project review", 11, duration = hours(2), tag = PreviewOffsiteTag),
    )
    val layout = computeDayLayout(events, PreviewDate)
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Box(Modifier.horizontalScroll(rememberScrollState())) {
            // The date equals today, so the row is tinted, and the now line sits at 10:30 between
            // the two events.
            TransposedDayRow(
                layout = layout,
                date = PreviewDate,
                today = PreviewDate,
                colors = LocalCalendarColors.current,
                inter = LocalBodyFontFamily.current,
                theme = LocalCalendarThemeMode.current,
                paneWidth = 320.dp,
                scrollState = rememberScrollState(),
                density = LocalDensity.current,
                nowHour = 10.5f,
                onEventTap = { _, _, _ -> },
            )
        }
    }
}
