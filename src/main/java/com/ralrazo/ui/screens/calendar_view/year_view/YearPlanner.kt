/*
 * Draws the year planner: an alignment switch above a grid with one row per month, each row a
 * strip of day cells carrying event pills. rememberPlannerRows turns the events into twelve
 * PlannerRowModel values using the year-view layout helpers, and PlannerRow renders one model as
 * painted cell backgrounds, day numbers, the pills that fit the row's height and "+n" counts for
 * hidden ones. Hover, tap and double-tap all map an x position to a column by splitting the day
 * area's width evenly among the columns, and describe the hit cell with cellRect. Layout
 * coordinates are shared through one-element arrays that onGloballyPositioned fills and gesture
 * handlers and openDay read later.
 */
package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.LayoutCoordinates
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.MONTH_NAMES
import com.ralrazo.PlannerAlign
import com.ralrazo.models.EventInstance
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.intersects
import com.ralrazo.ui.calendar.EventSegment
import com.ralrazo.ui.calendar.assignLanes
import com.ralrazo.ui.calendar.pillTitlePass
import com.ralrazo.ui.calendar.pillTitleStyle
import com.ralrazo.ui.components.eventTitleWords
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.style.TextAlign
import com.ralrazo.ui.a11y.a11yDecorative
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.NewEventAnchor
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.util.blendedWith
import kotlinx.datetime.DayOfWeek
import androidx.compose.ui.draw.alpha
import com.ralrazo.CalendarViewMode
import com.ralrazo.ui.calendar.BarSegmentShape
import com.ralrazo.ui.calendar.PillTitle
import com.ralrazo.ui.calendar.endInset
import com.ralrazo.ui.calendar.pillTextEndPadding
import com.ralrazo.ui.calendar.renderHeightDp
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.visibility.matchesTagFilter
import com.ralrazo.CalendarColors

/**
 * Runs for the life of the pointer-input coroutine and reports hover changes for one row. Example:
 * a day area 1110 px wide with 37 columns and the pointer at x = 95 gives 95 / 1110 × 37 ≈ 3.17,
 * so column 3.
 */
private suspend fun AwaitPointerEventScope.trackDayHover(
    columns: Int,
    days: Array<LayoutCoordinates?>,
    row: PlannerRowModel,
    month: Month,
    hovering: State<() -> LocalDate?>,
    reportHover: State<(Triple<LocalDate, Rect, LayoutCoordinates>?) -> Unit>,
) {
    // The loop never exits on its own; it ends only when the pointerInput block is cancelled and
    // restarted, which happens when its row or columns key changes.
    while (true) {
        // The Initial pass sees the event before child nodes, so hover is tracked even over pills
        // that may consume it later.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val at = event.changes.firstOrNull()?.position
        // An Exit event or a position outside the day area's bounds yields no column, which clears
        // the hover.
        val col =
            if (event.type == PointerEventType.Exit || at == null ||
                at.x < 0 || at.y < 0 || at.x >= size.width || at.y >= size.height
            ) {
                // A null column leads to a null date below and so to a null report.
                null
            } else {
                (at.x / size.width * columns).toInt().coerceIn(0, columns - 1)
            }
        // Only days of this row's own month count as hovered.
        val date = col?.let { row.dates[it] }?.takeIf { it.monthNumber == month.month }
        // An unchanged non-null date is skipped so the callback fires only when the hovered day
        // changes; a null result is reported on every event.
        if (date != null && date == hovering.value()) continue
        // These are the day-area coordinates written by onGloballyPositioned in PlannerRow; they
        // stay null until that layout has been placed once.
        val coordinates = days[0]
        // Reads the latest callback through State, so a recomposed PlannerRow does not have to
        // restart this loop.
        reportHover.value(
            if (date == null || coordinates == null) {
                null
            } else {
                // A non-null date can only come from a computed column, so col is non-null here.
                Triple(date, cellRect(col!!, columns, size.width, size.height), coordinates)
            },
        )
    }
}

/**
 * Labels for the alignment switch; AlignSwitch looks each entry up with getValue, which throws if
 * an entry has no label.
 */
private val AlignLabels = mapOf(
    PlannerAlign.FirstOfMonth to "1st of Month",
    PlannerAlign.DaysOfWeek to "Days of Week",
    PlannerAlign.LastOfMonth to "Last of Month",
)

/** The spreadsheet is wider than a phone screen, so it scrolls horizontally
 *  below this width. */
internal val PlannerMinWidth = 1090.dp

/**
 * Horizontal inset shared by the alignment switch and the grid.
 */
internal val PlannerSidePadding = 22.dp

/**
 * Width of the month-name column; WeekdayHeader leaves a blank box of this width so its letters
 * line up with the day cells.
 */
internal val MonthLabelWidth = 56.dp

internal val GridBorder = 1.dp

/**
 * Must equal DateBandDp: this Dp value places pills, while the Int version is subtracted in the
 * room calculation.
 */
private val DateBand = 20.dp // fixed lane band holding the date numerals

/**
 * Integer form of DateBand used in PlannerRow's fitPills room, in dp units.
 */
private const val DateBandDp = 20

/**
 * Vertical gap in dp added below each pill when stackedPillTops raises the cell floors.
 */
private const val LaneGap = 3

private const val EmptyRowFoot = 12

/**
 * Height in dp reserved at the foot of a squeezed row for the "+n" counts; MoreCounts draws at
 * height minus the same 12 dp.
 */
private const val MoreBand = 12

private const val LeastRowHeight = 49

/**
 * Space below the grid.
 */
internal val PlannerFootPadding = 20.dp

/**
 * Thickness of the dividers under the weekday header and under each month row.
 */
internal val RowDivider = 1.dp

/**
 * Fixed height of the weekday letter row.
 */
internal val WeekdayHeaderHeight = 22.dp

/** Faint pill fill / ink for dimmed days. */
private val DimmedPill = Color(0x2E968264)

/**
 * Text colour paired with DimmedPill for events outside the tag filter.
 */
private val DimmedPillInk = Color(0x66644832)

/**
 * Corner radius passed to both the pill shape and the locate rings, so the rings follow the pill
 * outline.
 */
private val PillCorner = 3.dp

/**
 * Depth passed as chevronDepth to the pill shape.
 */
private val PillChevron = 6.dp

/** Search mode fades the day cells to this alpha, leaving only matches at
 *  full strength. */
private const val SearchFadedAlpha = 0.22f

/**
 * Indexed by month number minus one, so January sits at index 0.
 */
private val MonthFullNames = MONTH_NAMES

/** Year planner: an alignment switch above a scrollable grid of the year's
 *  days. */
@Composable
fun YearPlanner(
    state: CalendarState,
    year: Int,
    instances: List<EventInstance>,
    search: YearSearchState,
    modifier: Modifier = Modifier,
) {
    // The shared day card; rows open it and this composable closes it when the grid moves.
    val popover = rememberYearDayPopoverState()
    // Vertical scroll for the whole grid; its value is also a key of the effect below.
    val gridScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()
    val align = state.plannerAlign
    // Any scroll/alignment change moves the grid under an open card.
    LaunchedEffect(year, align, gridScrollState.value, horizontalScrollState.value) {
        popover.close()
    }
    // One-element holder for the host's coordinates, filled on every placement and read by openDay
    // to place the day card inside the host.
    val hostRef = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // 37 columns for week alignment, 31 otherwise.
    val columns = plannerColumns(align)

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Writing state.plannerAlign changes align on the next composition, which recomputes
        // columns and restarts the effect that closes the day card.
        AlignSwitch(
            selected = align,
            onSelect = { state.plannerAlign = it },
            modifier = Modifier.padding(
                start = PlannerSidePadding, top = 0.dp,
                end = PlannerSidePadding, bottom = 6.dp,
            ),
        )
        // One horizontal + one vertical scroll locks the whole spreadsheet —
        // the fixed MONTH header, the month column and the day grid — so the
        // axes never slip apart.
        BoxWithConstraints(
            // The host's coordinates let the day card place itself over the grid.
            Modifier.weight(1f).fillMaxWidth().dayCardHost(popover)
                .onGloballyPositioned { hostRef[0] = it },
        ) {
            // Receives both scroll states and the host holder, so it can scroll the header, month
            // column and day grid together and place the card.
            YearPlannerContent(
                state = state,
                verticalScroll = gridScrollState,
                horizontalScroll = horizontalScrollState,
                columns = columns,
                year = year,
                instances = instances,
                align = align,
                search = search,
                dayCard = popover,
                host = hostRef,
            )
        }
    }
}

/**
 * Segmented switch choosing among the PlannerAlign entries.
 */
@Composable
private fun AlignSwitch(
  selected: PlannerAlign,
  onSelect: (PlannerAlign) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The theme colours; only the muted colour is used, for the label.
  val c = LocalCalendarColors.current
  Row(
      modifier = modifier,
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text("Align:", color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current)
    // Labels are built in entries order and the selection is the ordinal, so list index and
    // ordinal refer to the same alignment both ways.
    SmallSegmentedSwitch(
        options = PlannerAlign.entries.map { AlignLabels.getValue(it) },
        selectedIndex = selected.ordinal,
        onSelect = { onSelect(PlannerAlign.entries[it]) },
        a11ySuffix = "Alignment",
    )
  }
}

/**
 * Builds one planner row per month of [year]: the row dates for [align] and the month's
 * events, with titles fitted to [cellWidth] and packed into lanes.
 */
@Composable
internal fun rememberPlannerRows(
  year: Int,
  instances: List<EventInstance>,
  cellWidth: Dp,
  align: PlannerAlign,
): List<PlannerRowModel> {
  // The measurer feeds the shared title pass that fits every pill title.
  val measurer = rememberTextMeasurer()
  // All planner pill titles use this 10 sp style; a change here changes every fit decision.
  val small = pillTitleStyle(LocalBodyFontFamily.current, 10.sp)
  val density = LocalDensity.current
  // Cell width in whole pixels, truncated; it is a remember key, so sub-pixel width changes do not
  // rebuild the rows.
  val cellPx = with(density) { cellWidth.toPx() }.toInt()
  // Words from every title and qualifier in view feed one shared title pass, so all
  // pills use the same fit/break decision.
  return remember(instances, year, cellPx, small, density, align) {
    // Must match the column count PlannerRow draws with, since segment columns index into that
    // grid.
    val cols = plannerColumns(align)
    // Title words from every instance, not just one month's, so the pass decides word breaks the
    // same way across all twelve rows.
    val wordsInView = instances.flatMap { eventTitleWords(it.title, it.qualifier) }.map { it.text }
    val pass = pillTitlePass(measurer, small, 1f, cellPx, density, wordsInView, cols)
    (1..12).map { m ->
      val month = Month(m, year)
      // Keeps instances that overlap the month; multi-day events appear in every month they touch.
      val inMonth = instances.filter { it.intersects(month.firstDay(), month.lastDay()) }
      // Splits the month's instances into segments on this row's dates and fits their titles to
      // the cell width.
      val segs = pass.fit(plannerSegments(month, inMonth, align))
      // The segment count, raised to at least 1, is passed so an empty month still hands
      // assignLanes a positive value.
      val laned = assignLanes(segs, segs.size.coerceAtLeast(1), columns = cols)
      val pillSegs = laned.segments
      // Each pill's height comes from its segment, so titles fitted to more lines yield taller
      // pills and lower tops for the lanes beneath.
      val heightOf = { s: EventSegment -> s.renderHeightDp() }
      // Tops are computed once here; PlannerRow only decides which of them fit its height.
      PlannerRowModel(month, plannerRowDates(month, align), pillSegs,
          stackedPillTops(pillSegs, cols, heightOf, LaneGap))
    }
  }
}

// ── Weekday header row ────────────────────────────────────────────────────────

// Row of weekday letters above the year grid, followed by a divider line.
@Composable
internal fun WeekdayHeader(cellWidth: Dp) {
    // Header fills are taken from the theme background.
    val colors = LocalCalendarColors.current
    // Marked decorative, so screen readers skip the letters; each day number carries its own
    // spoken date.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(WeekdayHeaderHeight)
            .background(colors.bg.copy(alpha = 0.5f))
            .a11yDecorative(),
    ) {
        // Spacer matching the month-label column of each PlannerRow.
        Box(modifier = Modifier.width(MonthLabelWidth)) // align with month rows
        // Monday-first letters; under week alignment column 0 of every row is a Monday, since
        // plannerOffset subtracts the ISO weekday offset.
        val labels = "MTWTFSS"
        // 37 columns cover any month's offset plus its days
        for (col in 0 until 37) {
            // Columns 5 and 6 of each week, Saturday and Sunday, get the background fill and faint
            // ink.
            val isWe = (col % 7) >= 5
            // Each letter cell has the same width as a day cell, keeping letters above their
            // columns.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(cellWidth)
                    .background(if (isWe) colors.bg else Color.Transparent),
                contentAlignment = Alignment.Center,
            ) {
                // One letter chosen by column modulo 7.
                Text(
                    text       = labels[col % 7].toString(),
                    color      = if (isWe) colors.faint else colors.muted,
                    fontSize   = 9.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = LocalBodyFontFamily.current,
                    letterSpacing = 0.5.sp,
                    textAlign  = TextAlign.Center,
                )
            }
        }
    }
    // Divider below header
    Box(modifier = Modifier.fillMaxWidth().height(RowDivider).background(colors.divider))
}

/** One month's row of the year planner; a click on the month label opens the month. */
@Suppress("LongParameterList")
@Composable
internal fun PlannerRow(
    state: CalendarState,
    row: PlannerRowModel,
    height: Int,
    columns: Int,
    cellWidth: Dp,
    slugColours: Map<String, Colour>,
    search: YearSearchState,
    locate: Float?,
    openDate: LocalDate?,
    hoveredDate: () -> LocalDate?,
    onDayHover: (Triple<LocalDate, Rect, LayoutCoordinates>?) -> Unit,
    onDayClick: (LocalDate, Rect, LayoutCoordinates) -> Unit,
) {
    // The hover callback is read through State so the long-running pointer loop keyed only on row
    // and columns always calls the latest one.
    val reportHover = rememberUpdatedState(onDayHover)
    // Same holder for the hovered-date lookup, read by both the pointer loop and the draw probe.
    val hovering = rememberUpdatedState(hoveredDate)
    // Theme colours for label, dividers and today accent.
    val colors = LocalCalendarColors.current
    val month = row.month
    // One-element holder for the day area's coordinates, written on placement and read by hover,
    // tap and double-tap handlers.
    val days = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Only the current month's label takes the accent colour.
    val isThisMonth =
        month.year == state.today.year && month.month == state.today.monthNumber

    // Which pills fit in the row's height; the rest are counted per column.
    val segments = row.segments
    // Top offsets from stackedPillTops, by segment index.
    val tops = row.tops
    // A row shorter than its natural height loses pills and shows "+n" counts.
    val squeezed = height < row.naturalHeight
    // Recomputed only when the row model, height or column count changes.
    val fitted = remember(
        row,
        height,
        columns,
    ) {
        // Example: height 60 while squeezed leaves room 60 − 20 − 12 = 28; a pill with top 14 and
        // height 16 ends at 30, so it is hidden and adds 1 to each column it spans.
        fitPills(
            segments = segments,
            tops = tops,
            heightOf = { it.renderHeightDp() },
            columns = columns,
            room = height - DateBandDp - if (squeezed) MoreBand else 0,
        )
    }

    // The row is exactly the given height; pills beyond the room have already been filtered out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The month label opens that month via openMonth and is announced as a button with the
        // full month name.
        Box(
            modifier = Modifier
                .width(MonthLabelWidth)
                .fillMaxHeight()
                .clickable { openMonth(state, month) }
                .a11yLabel(
                    "Open ${MonthFullNames[month.month - 1]}",
                    role = Role.Button,
                ),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Shows the first three letters of the full name.
            Text(
                text = MonthFullNames[month.month - 1].take(3),
                modifier = Modifier.padding(start = 12.dp),
                color = if (isThisMonth) colors.accent else colors.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalHeaderFontFamily.current,
            )
        }
        // Today as held by the state, used for the ring and day-number colours.
        val today = state.today
        // The probe defers the hover lookup to its caller; plannerDays calls it inside its draw
        // block, where the latest hovered date is read.
        val hoverProbe = remember(
            hovering,
        ) { { hovering.value() } }
        // Clipping keeps pills widened by their edge offsets from drawing outside the day area.
        Box(
            modifier = Modifier
                .width(cellWidth * columns)
                .fillMaxHeight()
                .clipToBounds()
                .plannerDays(
                    row = row,
                    cellW = cellWidth,
                    today = today,
                    marked = hoverProbe,
                    openDate = openDate,
                )
                .onGloballyPositioned { days[0] = it }
                // Reports the hovered day to onDayHover.
                .pointerInput(row, columns) {
                    // Hands the scope to trackDayHover, which runs until this pointerInput block
                    // is restarted.
                    awaitPointerEventScope {
                        // Gets the day coordinates, hovered-date lookup and callback holders it
                        // needs to report hover changes.
                        trackDayHover(
                            columns = columns,
                            days = days,
                            row = row,
                            month = month,
                            hovering = hovering,
                            reportHover = reportHover,
                        )
                    }
                }
                // Double-tap a day to start a new event anchored on its cell;
                // a single tap hands the day to onDayClick.
                .pointerInput(row, columns) {
                    // Because a double-tap handler is set, a single tap is reported only after the
                    // double-tap timeout passes without a second tap.
                    detectTapGestures(
                        onDoubleTap = { pos ->
                            dayAt(columns, row, month, pos)?.let { (date, cellRect) ->
                                days[0]?.let {
                                    // The anchor is the cell rectangle moved into window
                                    // coordinates by the day area's window origin; nothing starts
                                    // while that layout is unplaced.
                                    state.startNewEvent(
                                        date = date,
                                        anchor = NewEventAnchor(
                                            cellRect.translate(it.localToWindow(Offset.Zero)),
                                        ),
                                    )
                                }
                            }
                        },
                        onTap = { pos ->
                            dayAt(columns, row, month, pos)?.let { (date, cellRect) ->
                                days[0]?.let { onDayClick(date, cellRect, it) }
                            }
                        },
                    )
                },
        ) {
            // Day numerals fill the top DateBand of the row; pills begin below it.
            DayNumbers(row, cellWidth, state.today)
            // Shown pills sit at their precomputed tops below the date band.
            fitted.shown.forEach { index ->
                val segment = segments[index]
                // Example: startCol 3, endCol 5, cellWidth 30 dp, start edge 4 dp and end edge 0
                // gives x = 86 dp and width 94 dp, spilling 4 dp left of the first cell.
                PlannerPill(
                    state = state,
                    segment = segment,
                    x = cellWidth * segment.startCol - segment.startEdgeDp.dp,
                    y = DateBand + tops[index].dp,
                    width = cellWidth * (segment.endCol - segment.startCol + 1) +
                        segment.startEdgeDp.dp + segment.endEdgeDp.dp,
                    slugColour = slugColours[segment.instance.id],
                    search = search,
                    locate = locate,
                )
            }
            // Counts are drawn only for a squeezed row, in the MoreBand strip at its foot.
            if (squeezed) {
                // Draws one "+n" per column that has hidden pills.
                MoreCounts(
                    more = fitted.moreByColumn,
                    cellW = cellWidth,
                    y = height.dp - 12.dp,
                )
            }
        }
    }
    // Soft full-width divider under the row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(RowDivider)
            .background(colors.divider.copy(alpha = 0.7f)),
    )
}

/**
 * Resolves a tap position to a day of this row's month and its cell rectangle, or null for days of
 * neighbouring months. Positions past either side are clamped to the first or last column.
 */
private fun PointerInputScope.dayAt(
    columns: Int,
    row: PlannerRowModel,
    month: Month,
    pos: Offset,
): Pair<LocalDate, Rect>? {
    // Same proportional mapping as trackDayHover: x over width, times the column count.
    val col = (pos.x / size.width * columns).toInt().coerceIn(0, columns - 1)
    // Dates run one per column, so the index is the column.
    val date = row.dates[col]
    // Cells padded with days of neighbouring months do not react to taps.
    if (date.monthNumber != month.month) return null
    // The rectangle is in the day area's own coordinates.
    return date to cellRect(col, columns, size.width, size.height)
}

/**
 * Draws a "+n" label 5 dp inside each column that has hidden pills.
 */
@Composable
private fun MoreCounts(more: IntArray, cellW: androidx.compose.ui.unit.Dp, y: androidx.compose.ui.unit.Dp) {
    // Theme colours; the counts use the muted ink.
    val colors = LocalCalendarColors.current
    more.forEachIndexed { c, n ->
        if (n == 0) return@forEachIndexed
        // A single-line label at the given y, near the bottom of the row.
        Text(
            "+$n",
            Modifier.offset(x = cellW * c + 5.dp, y = y),
            color = colors.muted,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 11.sp,
            maxLines = 1,
        )
    }
}

// ── planner canvas ────────────────────────────────────────────────────────────

@Composable
private fun Modifier.plannerDays(
    row: PlannerRowModel,
    cellW: androidx.compose.ui.unit.Dp,
    today: LocalDate,
    marked: () -> LocalDate?,
    openDate: LocalDate?,
): Modifier {
    // Theme colours read during composition and captured by the draw lambda.
    val colors = LocalCalendarColors.current
    // The theme mode decides the out-of-month fill below.
    val theme = LocalCalendarThemeMode.current
    // Out-of-month cells are the surface colour blended 20% toward black in the dark theme and 35%
    // toward white otherwise.
    val notInM =
        if (theme == ThemeColourTransformer.Theme.DARK) colors.surface.blendedWith(Color.Black, 0.20f)
    else colors.surface.blendedWith(Color.White, 0.35f)

    // Two passes over the dates: fills, rules and the today ring first, then hover and open
    // outlines, so outlines lie over every neighbouring cell's rule.
    return drawBehind {
        // Cell width in pixels; column c spans c × cell to (c + 1) × cell.
        val cell = cellW.toPx()
        row.dates.forEachIndexed { column, date ->
            val left = column * cell
            // A date counts as in the month by month number alone, which is enough because a row
            // spans at most 37 days around its month.
            val inMonth = date.monthNumber == row.month.month
            val weekend = date.isWeekend()
            val topLeft = Offset(left, 0f)
            val cellSize = Size(cell, size.height)
            // Out-of-month cells get the blended fill; in-month weekends get the background fill;
            // in-month weekdays get no fill.
            if (!inMonth) {
                drawRect(notInM, topLeft, cellSize)
            } else if (weekend) {
                drawRect(colors.bg, topLeft, cellSize)
            }
            // Rules between in-month cells are drawn at twice the alpha of those in padding cells.
            val rule = if (inMonth) colors.divider.copy(alpha = 0.6f) else colors.divider.copy(alpha = 0.3f)
            // The leftmost cell gets no rule, its left edge being the grid's own edge.
            if (column > 0) {
                drawLine(rule, Offset(left, 0f), Offset(left, size.height), 1.dp.toPx())
            }
            // The today ring is drawn in any cell holding today, including a neighbouring month's
            // padding.
            if (date == today) {
                // A 1 dp inset keeps the 2 dp stroke inside the cell.
                val inset = 1.dp.toPx()
                drawRoundRect(
                    colors.accent,
                    Offset(left + inset, inset),
                    Size(cell - inset * 2, size.height - inset * 2),
                    CornerRadius(4.dp.toPx()),
                    style = Stroke(2.dp.toPx()),
                )
            }
        }
        // Hover and open outlines go on top of every cell's fill and rules; today keeps its own ring.
        val hoveredDate = marked()
        // Outlines only in-month days that are hovered or open, and never today, which keeps its
        // accent ring.
        row.dates.forEachIndexed { column, date ->
            if (date.monthNumber == row.month.month && date != today && (date == hoveredDate || date == openDate)) {
                // The inset equals the stroke width, keeping the outline inside the cell.
                val inset = 1.5.dp.toPx()
                drawRoundRect(
                    colors.border,
                    Offset(column * cell + inset, inset),
                    Size(cell - inset * 2, size.height - inset * 2),
                    CornerRadius(4.dp.toPx()),
                    style = Stroke(1.5.dp.toPx()),
                )
            }
        }
    }
}

/**
 * Day numerals for the row's own month, with padding cells left blank.
 */
@Composable
private fun DayNumbers(row: PlannerRowModel, cellW: androidx.compose.ui.unit.Dp, today: LocalDate) {
    // Theme colours for the numerals.
    val colors = LocalCalendarColors.current
    row.dates.forEachIndexed { c, date ->
        if (date.monthNumber != row.month.month) return@forEachIndexed
        // Today's number is bold and in the accent colour; weekends are muted.
        val isToday = date == today
        // Each numeral is offset 5 dp into its cell and 3 dp down, within the 20 dp date band.
        Text(
            "${date.dayOfMonth}",
            // Each day number carries the spoken date for screen readers.
            modifier = Modifier.offset(x = cellW * c + 5.dp, y = 3.dp)
                .a11yRow(label = SpokenLabels.date(date, today), null),
            color = if (isToday) colors.accent else if (date.isWeekend()) colors.muted else colors.text,
            fontSize = 10.5.sp,
            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
            fontFamily = LocalBodyFontFamily.current,
            maxLines = 1,
        )
    }
}

/**
 * One event pill at a given offset and width inside the day area.
 */
@Composable
private fun PlannerPill(
    state: CalendarState,
    segment: EventSegment,
    x: Dp,
    y: Dp,
    width: Dp,
    slugColour: Colour?,
    search: YearSearchState,
    locate: Float?,
) {
    // The theme mode picks the event colour's variant for this theme.
    val theme = LocalCalendarThemeMode.current
    val instance = segment.instance
    // Events outside the active tag filter are drawn greyed out.
    val dimmed = !instance.matchesTagFilter(state.tagFilter)
    // The event's colour for this theme, used when no slug colour is given.
    val colour = instance.event.eventColour.colourForTheme(theme)
    // Fill priority: dimmed grey first, then the slug colour, then the event colour.
    val bg = when {
        dimmed -> DimmedPill
        slugColour != null -> slugColour.asComposeColor()
        else -> colour.asComposeColor()
    }
    // Ink is black on light fills and white on dark ones, judged on the same colour the fill uses
    // unless dimmed.
    val ink = when {
        dimmed -> DimmedPillInk
        (slugColour ?: colour).isLight() -> Color.Black
        else -> Color.White
    }
    // The shape gets whether the event really starts and ends in this segment, not just at the row
    // edge.
    val shape = BarSegmentShape(
        isStartOfSegment = segment.startsTrue,
        isEndOfSegment = segment.endsTrue,
        cornerRadius = PillCorner,
        chevronDepth = PillChevron,
        endInset = endInset,
    )
    // Whether search matches this instance; it decides the fade and the locate rings.
    val found = search.isHit(instance)
    // Alpha comes before the rings and background, so a search fade also fades both.
    val pillModifier = Modifier
        .offset(x = x, y = y)
        .width(width)
        .height(segment.renderHeightDp().dp)
        .alpha(if (search.active && !found) SearchFadedAlpha else 1f)
        .locateRings(if (found) locate else null, bg, PillCorner)
        .background(bg, shape)
        .a11yRow(SpokenLabels.event(instance))
    // The title is centred within the pill.
    Box(modifier = pillModifier, contentAlignment = Alignment.Center) {
        val fontFamily = LocalBodyFontFamily.current
        // Only a segment where the event truly starts gets the leading inset for the title.
        val leadingPadding = if (segment.startsTrue) endInset else 0.dp
        val trailingPadding = pillTextEndPadding
        PillTitle(
            seg = segment,
            textColor = ink,
            inter = fontFamily,
            modifier = Modifier.padding(start = leadingPadding, end = trailingPadding),
        )
    }
}

/**
 * Saturday and Sunday count as weekend days.
 */
internal fun LocalDate.isWeekend(): Boolean =
    dayOfWeek == DayOfWeek.SATURDAY || dayOfWeek == DayOfWeek.SUNDAY

/**
 * The current month opens on today's date; any other month is jumped to. Either way the view
 * switches to Month last.
 */
fun openMonth(state: CalendarState, month: Month) {
    // Today as held by the state decides which branch runs.
    val today = state.today
    if (today.year == month.year && today.monthNumber == month.month) {
        state.showDate(today)
    } else {
        state.jumpTo(month)
    }
    state.calendarViewMode = CalendarViewMode.Month
}

/**
 * Example: width 1110 px, 37 columns and column 3 give a 30 px cell with x = 90 and the full row
 * height.
 */
private fun cellRect(column: Int, columns: Int, width: Int, height: Int): Rect {
    val cell = width.toFloat() / columns
    return Rect(Offset(x = column * cell, y = 0f), Size(cell, height.toFloat()))
}

/** The clicked day's cell, placed both in the host and in the window; null while either layout is detached. */
internal fun openDay(host: Array<LayoutCoordinates?>, date: LocalDate, cell: Rect, days: LayoutCoordinates): OpenDay? {
  // Returns null until the host has been placed and is still attached.
  val within = host[0]?.takeIf { it.isAttached } ?: return null
  // Also null while the day area is detached.
  if (!days.isAttached) return null
  // The day area's offset inside the host, used to move the cell into host coordinates.
  val innerShift = within.localBoundingBoxOf(days, false).topLeft
  // The same cell in host coordinates and in window coordinates.
  return OpenDay(date, cell.translate(innerShift), cell.translate(days.localToWindow(Offset.Zero)))
}
