/*
 * Date pickers for bottom sheets: a range picker and a single-date picker, each made of a
 * swipeable month grid, typed day/month/year fields, a prompt line and two buttons. Each content
 * composable keeps the picked dates in remembered state. Grid taps and complete typed dates both
 * write that state, and the grid, the fields and the prompt recompose from it. The grid builds a
 * month's cells once per month, classifies each day against the range with slotFor, and hands
 * painting to RangeDayCell. Typed segments keep their own text per part and report a date only
 * once all three parts form a valid date with a four-digit year.
 */
package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.sheets.AppBottomSheet
import com.ralrazo.ui.util.asAccentOn
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.dates.DateOrder
import com.ralrazo.dates.SpanDateDisplay
import com.ralrazo.dates.preferredDateOrder
import com.ralrazo.help.helpTopic
import com.ralrazo.localBodyFontFamily
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.calendar_preview.SharedCalendarHeader
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.calendar_preview.buildCalendarGridCells
import com.ralrazo.ui.components.calendar_preview.calendarSwipeModifier
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheets.repeat.DisableSheetKeyboardResize
import com.ralrazo.ui.util.readableOn
import java.util.Locale
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus

/**
 * Top and bottom gap between a day cell and its range band when cells are square.
 */
private val SquareInset = 4.dp

/**
 * Smaller band inset, used when the grid is given a fixed row height.
 */
private val CompactInset = 1.dp

/**
 * Date-range picker shown inside an app bottom sheet. The accent colour is adjusted
 * to stay readable on the page background before it is handed to the sheet content.
 */
@Composable
public fun DateRangePickerSheet(
    initialStart: LocalDate?,
    initialEnd: LocalDate?,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate, LocalDate) -> Unit,
) {
    val page = LocalCalendarColors.current.bg
    // The local shadows the parameter, so everything below gets the adjusted colour; remember
    // keyed on both inputs recomputes it only when the accent or page colour changes.
    val accent = remember(accent, page) { accent.asAccentOn(page) }
    AppBottomSheet(
        onDismiss = onDismiss,
        title = "Dates",
        helpTopic = "screen.dates-sheet",
    ) {
        DateRangePickerContent(
            initialStart = initialStart,
            initialEnd = initialEnd,
            accent = accent,
            today = today,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
    }
}

/**
 * Sheet body: calendar grid with horizontal swipe to navigate months + numeric
 * "from / to" fields. Either item updates the same underlying range state.
 */
@Composable
fun DateRangePickerContent(
    initialStart: LocalDate?,
    initialEnd: LocalDate?,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate, LocalDate) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    DisableSheetKeyboardResize()
    // These are remembered without keys, so later changes to initialStart or initialEnd are
    // ignored once the sheet is composed.
    var start by remember { mutableStateOf(initialStart) }
    var end by remember { mutableStateOf(initialEnd) }
    // With only a start chosen, the next tap picks the end of the range.
    var target by remember { mutableStateOf(if (initialStart == null || initialEnd != null) RangeTarget.Start else RangeTarget.End) }
    // Opens on the month of the initial start, or today's month when there is no start.
    var viewMonth by remember {
        mutableStateOf(Month((initialStart ?: today).monthNumber, (initialStart ?: today).year))
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DateSheetGrabber()
        SharedCalendarHeader(
            colors,
            viewMonth,
            { viewMonth = viewMonth.previous() },
            { viewMonth = viewMonth.next() },
            Modifier.helpTopic("date.grid"),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .helpTopic("date.grid")
                .calendarSwipeModifier({ viewMonth = viewMonth.previous() }, { viewMonth = viewMonth.next() }),
        ) {
            SharedCalendarWeekdayHeader(colors)

            // Two-tap selection. The first tap, or any tap while no start exists, sets a new start
            // and clears end. The second tap closes the range and swaps if needed: start 10 Mar,
            // then tap 4 Mar, gives start 4 Mar and end 10 Mar. Tapping the start day again gives
            // end equal to start, a single-day range. This keeps start on or before end, which
            // slotFor needs.
            fun selectDay(date: LocalDate) {
                val s = start
                if (target == RangeTarget.Start || s == null) {
                    start = date
                    end = null
                    target = RangeTarget.End
                } else {
                    if (date < s) {
                        end = s
                        start = date
                    } else {
                        end = date
                    }
                    target = RangeTarget.Start
                }
            }

            // The local function is passed by reference, so each tap runs selectDay against the
            // current start, end and target.
            RangeCalendarGrid(viewMonth, start, end, today, accent, colors, ::selectDay)
        }
        // Typed dates keep the range ordered by dropping the other end when it would fall on the
        // wrong side. The grid also jumps to the typed date's month. Typing does not change
        // target.
        RangeNumericFields(
            start = start,
            end = end,
            activeTarget = target,
            accent = accent,
            colors = colors,
            onStartChange = { date ->
                start = date
                if (end?.let { it < date } == true) end = null
                viewMonth = Month(date.monthNumber, date.year)
            },
            onEndChange = { date ->
                end = date
                if (start?.let { it > date } == true) start = null
                viewMonth = Month(date.monthNumber, date.year)
            },
        )
        // The prompt follows the selection state: nothing picked, only a start, or a full range.
        Text(
            text = rangePrompt(start, end),
            modifier = Modifier.fillMaxWidth(),
            color = colors.muted,
            fontSize = 11.5.sp,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .helpTopic("screen.dates-sheet"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Clear also resets target, so the next grid tap starts a fresh range.
            OutlinedButton(
                onClick = {
                    start = null
                    end = null
                    target = RangeTarget.Start
                },
                modifier = Modifier.weight(1f).fillMaxSize(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.muted),
                border = BorderStroke(1.dp, colors.border),
            ) {
                Text("Clear", fontFamily = bodyFont, fontWeight = FontWeight.W700)
            }
            // Done is enabled only with both ends set; the click handler still null-checks because
            // start and end are nullable state.
            val complete = start != null && end != null
            Button(
                onClick = {
                    start?.let { s ->
                        end?.let { e ->
                            onConfirm(s, e)
                        }
                    }
                },
                modifier = Modifier.weight(1f).fillMaxSize(),
                enabled = complete,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) {
                // Black text on light accents (luminance above 0.5), white on dark ones.
                Text(
                    "Done",
                    color = if (accent.luminance() > 0.5f) Color.Black else Color.White,
                    fontFamily = bodyFont,
                    fontWeight = FontWeight.W700,
                )
            }
        }
    }
}

/**
 * A tappable labelled box showing a date as day and abbreviated month, for example "7 Mar", or
 * "Select date" when empty. When active, it gets a 13% accent tint, an accent border and accent
 * text.
 */
@Composable
private fun RangeField(
    label: String,
    value: LocalDate?,
    active: Boolean,
    accent: Color,
    colors: CalendarColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bodyFont = LocalBodyFontFamily.current
    val shape = RoundedCornerShape(10.dp)
    val bg = if (active) accent.copy(alpha = 0.13f) else Color.Transparent
    val textColor = if (active) accent else colors.ink
    Box(
        modifier = modifier
            .fillMaxSize()
            .height(50.dp)
            .clip(shape)
            .background(bg)
            .border(1.dp, if (active) accent else colors.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
    ) {
        Column(verticalArrangement = Arrangement.Center) {
            Text(
                text = label,
                color = if (active) accent else colors.muted,
                fontSize = 10.sp,
                fontWeight = FontWeight.W900,
                fontFamily = bodyFont,
            )
            Spacer(Modifier.height(1.dp))
            Text(
                text = value?.let { "${it.dayOfMonth} ${it.month.abbrev}" } ?: "Select date",
                modifier = Modifier.fillMaxWidth(),
                color = textColor,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.W700,
                fontFamily = bodyFont,
            )
        }
    }
}

/**
 * Where a day sits relative to a range whose ends may be given in either order.
 */
private enum class DayState { None, Start, End, Between, Outside }

/**
 * Orders the two ends before classifying. With s = 12 and e = 8, lo is 8 and hi is 12, so 8 is
 * Start, 10 is Between and 12 is End. When lo equals hi, the day matches Start first. With no end,
 * only the start day is marked.
 */
private fun dayState(date: LocalDate, start: LocalDate?, end: LocalDate?): DayState {
    val s = start ?: return DayState.None
    val e = end ?: return if (date == s) DayState.Start else DayState.None
    val lo = if (s <= e) s else e
    val hi = if (s <= e) e else s
    return when {
        date == lo -> DayState.Start
        date == hi -> DayState.End
        date in lo..hi -> DayState.Between
        else -> DayState.Outside
    }
}

// ---------------------------------------------------------------------------- //
//  Grid layout
// ---------------------------------------------------------------------------- //

private const val CELL_HEIGHT = 38
/**
 * Sized for six week rows of cells.
 */
private const val GRID_HEIGHT = 6 * CELL_HEIGHT          // 228

// ---------------------------------------------------------------------------- //
//  Helpers
// ---------------------------------------------------------------------------- //

private fun rangeDateText(d: LocalDate): String = "${d.dayOfMonth} ${d.month.name.take(3).lowercase()
        .replaceFirstChar { it.uppercase() }} ${d.year}"

/**
 * Counts days by stepping one day at a time from `from` up to, but not including, `toExclusive`. 1
 * Mar to 4 Mar gives 3. The result is 0 when `from` is on or after `toExclusive`. The loop runs
 * once per day, so long spans cost proportionally more.
 */
private fun daysBetween(from: LocalDate, toExclusive: LocalDate): Int {
    var d = from
    var n = 0
    while (d < toExclusive) {
        d = d.plus(1, DateTimeUnit.DAY)
        n++
    }
    return n
}

/**
 * Wraps the single-date content in the app sheet; the title and dismiss callback go positionally
 * into AppBottomSheet.
 */
@Composable
fun SingleDatePickerSheet(
    initialDate: LocalDate,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) = AppBottomSheet(onDismiss, "Date", helpTopic = "screen.date-sheet") {
    SingleDatePickerContent(
        initialDate = initialDate,
        accent = accent,
        today = today,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}

// Single-date picker sheet content: month header and swipeable grid, the typed
// date field, a prompt line and the dismiss and confirm buttons.
@Composable
fun SingleDatePickerContent(
    initialDate: LocalDate,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    DisableSheetKeyboardResize()
    // Remembered without a key, so a new initialDate after first composition does not reset the
    // pick.
    val picked = remember { mutableStateOf(initialDate) }
    // The visible month is separate from the pick, so swiping months never changes the picked
    // date.
    val viewMonth = remember { mutableStateOf(Month(initialDate.monthNumber, initialDate.year)) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DateSheetGrabber()
        val month = viewMonth.value
        SharedCalendarHeader(
            colors = colors,
            previewMonth = month,
            onPreviousMonth = { viewMonth.value = viewMonth.value.previous() },
            onNextMonth = { viewMonth.value = viewMonth.value.next() },
            modifier = Modifier.helpTopic("date.grid"),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .helpTopic("date.grid")
                .calendarSwipeModifier(
                    onPreviousMonth = { viewMonth.value = viewMonth.value.previous() },
                    onNextMonth = { viewMonth.value = viewMonth.value.next() },
                ),
        ) {
            SharedCalendarWeekdayHeader(colors)
            // Passing the pick as both start and end makes slotFor return Single for that day,
            // drawn as one cap. `was` marks the original date only after the user has moved away
            // from it.
            RangeCalendarGrid(
                month = viewMonth.value,
                start = picked.value,
                end = picked.value,
                today = today,
                accent = accent,
                colors = colors,
                onPick = { day -> onPickedDate(picked, day) },
                was = if (initialDate != picked.value) initialDate else null,
            )
        }
        // Always shown as active, since it is the only field.
        SegmentedDateField(
            label = "Date",
            date = picked.value,
            active = true,
            accent = accent,
            colors = colors,
            onDateChange = { date -> onTypedDate(picked, viewMonth, date) },
            modifier = Modifier
                .fillMaxWidth()
                .helpTopic("date.typed"),
        )
        // The prompt switches to a "moving from" line once the pick differs from initialDate.
        Text(
            text = singleDatePrompt(initialDate, picked.value),
            modifier = Modifier.fillMaxWidth(),
            color = colors.muted,
            fontSize = 11.5.sp,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .helpTopic("screen.date-sheet"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Cancel only dismisses and reports nothing.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, colors.border),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = colors.muted,
                ),
            ) {
                outlinedButtonLabel(bodyFont)
            }
            // There is always a picked date here, so Select is never disabled.
            Button(
                onClick = { onConfirm(picked.value) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) {
                confirmButtonLabel(accent, bodyFont)
            }
        }
    }
}

/**
 * Draws the drag-handle grabber at the top of the sheet. A grabber is a
 * small pill that signals the sheet can be dragged. It is never shown
 * inside a sub-panel.
 */
@Composable
private fun ColumnScope.DateSheetGrabber() {
    // Inside a sub-panel the grabber is skipped entirely and takes no space.
    if (inSubPanel()) return

    val c: CalendarColors = LocalCalendarColors.current
    Box(
        Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = 12.dp, bottom = 2.dp)
            .size(width = 38.dp, height = 4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(c.border),
    )
}

/** Picks the headline prompt for the single-mode sheet. */
fun singleDatePrompt(initialDate: LocalDate, picked: LocalDate): String =
    if (picked == initialDate) "Tap a day, or type it below"
    else "Moving from ${SpanDateDisplay.longForms(initialDate).last()}"

/** Picks the headline prompt for the range-mode sheet. */
private fun rangePrompt(start: LocalDate?, end: LocalDate?): String =
    when {
        // Both ends set: shows the span's length label and a reminder that the next tap starts
        // over, matching selectDay resetting after a full range.
        start != null && end != null ->
            "${SpanDateDisplay.lengthLabel(start, end)} selected · tap a day to start again"
        // Only a start set: the next grid tap or typed End value closes the range.
        start != null -> "Now tap the end date, or type it below"
        else -> "Tap the start date, or type it below"
    }

/**
 * Works out where a single date falls inside the current, possibly
 * half-built [start]..[end] range:
 *
 *  - [start] null: no date is marked;
 *  - [start] set, [end] null: only [start] is marked, as a single day;
 *  - both set and equal: the whole range is a single day;
 *  - both set, otherwise: a [start] endpoint, the days strictly between
 *    them, and an [end] endpoint.
 */
private fun slotFor(date: LocalDate, start: LocalDate?, end: LocalDate?): RangeSlot = when {
    // These branches assume start is not after end, which selectDay and the typed-field handlers
    // maintain. With reversed ends, no day would fall in the middle.
    start == null -> RangeSlot.None
    end == null -> if (date == start) RangeSlot.Single else RangeSlot.None
    date == start && date == end -> RangeSlot.Single
    date == start -> RangeSlot.Start
    date == end -> RangeSlot.End
    // Strict bounds, so the endpoints are never classed as Middle.
    date > start && date < end -> RangeSlot.Middle
    else -> RangeSlot.None
}

/**
 * A calendar month laid out by weeks, with each day drawn with [RangeDayCell] according to its
 * place in the picked range.
 */
@Composable
fun RangeCalendarGrid(
    month: Month,
    start: LocalDate?,
    end: LocalDate?,
    today: LocalDate,
    accent: Color,
    colors: CalendarColors,
    onPick: (LocalDate) -> Unit,
    /** Previously picked date, marked in its cell. */
    was: LocalDate? = null,
    /** A fixed height for each row, or null to use a square cell aspect ratio. */
    rowHeight: Dp? = null,
) {
    // Grid cells are rebuilt only when the month changes. Null entries are blank padding before
    // the first and after the last day, and every seven entries form one row.
    val cells = remember(month) { buildCalendarGridCells(month) }
    Column(Modifier.fillMaxWidth()) {
        cells.chunked(7).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEachIndexed { index, day ->
                    val cellModifier =
                        Modifier
                            .weight(1f)
                            .then(if (rowHeight != null) Modifier.height(rowHeight) else Modifier.aspectRatio(1f))
                    if (day == null) {
                        Box(cellModifier)
                    } else {
                        val date = LocalDate(month.year, month.month, day)
                        val slot = slotFor(date, start, end)
                        // The cell's column position (0 to 6) decides whether the band rounds or
                        // runs on into the neighbouring cell.
                        val edge = RowEdge.of(index)
                        RangeDayCell(
                            day = day,
                            slot = slot,
                            row = edge,
                            isToday = date == today,
                            accent = accent,
                            colors = colors,
                            onClick = { onPick(date) },
                            modifier = cellModifier,
                            isWas = date == was,
                            inset = if (rowHeight != null) CompactInset else SquareInset,
                        )
                    }
                }
            }
        }
    }
}

// One day cell of the date range picker: its label and the range decoration drawn behind it.
@Composable
private fun RangeDayCell(
    day: Int,
    slot: RangeSlot,
    row: RowEdge,
    isToday: Boolean,
    accent: Color,
    colors: CalendarColors,
    inset: Dp,
    onClick: () -> Unit,
    modifier: Modifier,
    isWas: Boolean = false,
) {
    val body = LocalBodyFontFamily.current
    // Caps are the days drawn as filled endpoints: a start, an end or a single-day range.
    val isCap = slot == RangeSlot.Start || slot == RangeSlot.End || slot == RangeSlot.Single
    // Legible ink for a numeral sitting on the accent colour.
    val capInk = remember(accent) { readableOn(Color.White, accent) }
    // The between-days band is the accent at 18% alpha.
    val band = accent.copy(alpha = 0.18F)
    val wasRing = colors.faint

    // The interaction source is remembered per cell and indication is null, so taps show no ripple
    // and the range drawing is the only feedback.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .drawBehind { drawRangeDayCell(this, inset, slot, row, band, isCap, accent, isToday, capInk, isWas, wasRing) },
        contentAlignment = Alignment.Center,
    ) {
        // Text colour priority: ink readable on the accent for caps, then accent for today, then
        // normal text.
        Text(
            text = day.toString(),
            color = if (isCap) capInk else if (isToday) accent else colors.text,
            fontSize = 14.sp,
            fontWeight = when {
                isCap -> FontWeight.Bold
                isToday -> FontWeight.Bold
                else -> FontWeight.Medium
            },
            fontFamily = body,
        )
    }
}

/**
 * Paints the band for one day inside the range. The band fills towards its neighbours in the range
 * and only rounds where a middle run meets the start or end of a row.
 *
 * The band is inset top and bottom ([inset]) from the day cell.
 */
internal fun DrawScope.drawBand(
    slot: RangeSlot,
    row: RowEdge,
    inset: Float,
    radius: Float,
    colour: Color,
) {
    // Worked case with width 40 and radius 16: a Middle day at a row start spans left 4 to right
    // 40, rounded on its left only. An End day not at a row start spans 0 to 20, a half band
    // joining the previous day to the cap's centre. An End at a row start, or a Start at a row
    // end, draws nothing.
    val cx = size.width / 2f
    val fillStart = slot == RangeSlot.Middle || (slot == RangeSlot.End && row != RowEdge.Start)
    val fillEnd = slot == RangeSlot.Middle || (slot == RangeSlot.Start && row != RowEdge.End)
    // A lone cap, or an endpoint with no neighbour on its row, needs no band.
    if (!fillStart && !fillEnd) return

    val roundStart = slot == RangeSlot.Middle && row == RowEdge.Start
    val roundEnd = slot == RangeSlot.Middle && row == RowEdge.End
    val left = when {
        roundStart -> cx - radius
        fillStart -> 0f
        else -> cx
    }
    val right = when {
        roundEnd -> cx + radius
        fillEnd -> size.width
        else -> cx
    }

    // Only the band's own rounded ends get corners; all other corners stay square.
    val startCorner = if (roundStart) CornerRadius(radius) else CornerRadius.Zero
    val endCorner = if (roundEnd) CornerRadius(radius) else CornerRadius.Zero
    // RoundRect corners run top-left, top-right, bottom-right, bottom-left. The start radius goes
    // on both left corners and the end radius on both right corners.
    val shape = Path().apply {
        addRoundRect(
            RoundRect(
                left, inset, right, size.height - inset,
                startCorner, endCorner, endCorner, startCorner,
            ),
        )
    }
    drawPath(shape, colour)
}

@Composable
private fun RangeNumericFields(
    start: LocalDate?,
    end: LocalDate?,
    activeTarget: RangeTarget,
    accent: Color,
    colors: CalendarColors,
    onStartChange: (LocalDate) -> Unit,
    onEndChange: (LocalDate) -> Unit,
) {
    // Bottom alignment keeps the two input boxes level even if their labels differ in height.
    Row(
        modifier = Modifier.fillMaxWidth().helpTopic("date.typed"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        SegmentedDateField(
            label = "Start",
            date = start,
            active = activeTarget == RangeTarget.Start,
            accent = accent,
            colors = colors,
            onDateChange = onStartChange,
            modifier = Modifier.weight(1f),
        )
        SegmentedDateField(
            label = "End",
            date = end,
            active = activeTarget == RangeTarget.End,
            accent = accent,
            colors = colors,
            onDateChange = onEndChange,
            modifier = Modifier.weight(1f),
        )
    }
}

// Order of the day, month and year fields as preferred by the system locale.
fun localeDateParts(): List<DatePart> =
    when (preferredDateOrder.order) {
        // Month-first order for MDY locales.
        DateOrder.MDY -> listOf(DatePart.Month, DatePart.Day, DatePart.Year)
        DateOrder.YMD -> listOf(DatePart.Year, DatePart.Month, DatePart.Day)
        // Unknown locale order falls back to day-first.
        DateOrder.DMY,
        DateOrder.UNKNOWN -> listOf(DatePart.Day, DatePart.Month, DatePart.Year)
    }

// Segmented date field: a label, then a bordered row of day, month and year segments
// in locale order, separated by the preferred date delimiter.
@Composable
fun SegmentedDateField(
    label: String,
    date: LocalDate?,
    active: Boolean,
    accent: Color,
    colors: CalendarColors,
    onDateChange: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val bodyFont = LocalBodyFontFamily.current
    // The part order and separator are read once per composition lifetime of the field.
    val parts = remember { localeDateParts() }
    val separator = remember { preferredDateOrder.delimiter ?: "/" }
    // Segment texts reset whenever `date` changes. A date fed back by the caller therefore shows
    // zero-padded: month 3 displays as "03".
    val dayText = remember(date) { mutableStateOf(date?.day?.toString()?.padStart(2, '0') ?: "") }
    val monthText = remember(date) { mutableStateOf(date?.monthNumber?.toString()?.padStart(2, '0') ?: "") }
    val yearText = remember(date) { mutableStateOf(date?.year?.toString() ?: "") }
    val partValue: (DatePart) -> String = { part ->
        when (part) { DatePart.Day -> dayText.value; DatePart.Month -> monthText.value; DatePart.Year -> yearText.value }
    }
    // Updates one segment, then tries to build a date from all three. runCatching swallows empty
    // or non-numeric text and out-of-range values such as day 31 in month 2, and in that case
    // nothing is reported. The four-digit check stops "202" from reporting year 202 while the user
    // is still typing.
    val onPartChange: (DatePart, String) -> Unit = { part, text ->
        when (part) { DatePart.Day -> dayText.value = text; DatePart.Month -> monthText.value = text; DatePart.Year -> yearText.value = text }
        // Report a date only once all segments form a valid one with a full year
        val parsed = runCatching { LocalDate(yearText.value.toInt(), monthText.value.toInt(), dayText.value.toInt()) }.getOrNull()
        if (parsed != null && yearText.value.length == 4) onDateChange(parsed)
    }
    // The compact form puts the label inside one bordered row instead of above it.
    if (compact) {
        CompactDateRow(label, parts, separator, active, accent, colors, partValue, onPartChange, modifier)
    } else {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label.uppercase(), color = colors.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont, letterSpacing = 0.8.sp, modifier = Modifier.padding(bottom = 6.dp))
        val border = if (active) accent else colors.border
        val borderW = if (active) 2.dp else 1.dp
        // The active field gets a 2 dp accent border, others a 1 dp plain border.
        Row(Modifier.fillMaxWidth().background(colors.surface, RoundedCornerShape(9.dp)).border(borderW, border, RoundedCornerShape(9.dp)).padding(horizontal = 6.dp, vertical = 7.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            parts.forEachIndexed { i, part ->
                DateSegment(value = partValue(part), caption = part.caption, maxLength = if (part == DatePart.Year) 4 else 2, accent = accent, colors = colors, onValueChange = { onPartChange(part, it) }, modifier = Modifier.weight(if (part == DatePart.Year) 1.6f else 1f))
                // Separators go only between parts, so three parts get two.
                if (i < parts.lastIndex) Text(text = separator, color = colors.faint, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont, modifier = Modifier.padding(horizontal = 1.dp))
            }
        }
    }
    }
}

// One date segment: an input field with a small uppercase caption beneath it.
@Composable
private fun DateSegment(
    value: String,
    caption: String,
    maxLength: Int,
    accent: Color,
    colors: CalendarColors,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val bodyFont = localBodyFontFamily.current
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DateSegmentField(
            value = value,
            maxLength = maxLength,
            accent = accent,
            colors = colors,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            caption.uppercase(),
            fontFamily = bodyFont,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
            color = colors.faint
        )
    }
}

// Compact input row: an uppercase label, one field per date part with its caption,
// and the separator between consecutive parts.
@Composable
private fun CompactDateRow(
    label: String,
    parts: List<DatePart>,
    separator: String,
    active: Boolean,
    accent: Color,
    colors: CalendarColors,
    partValue: (DatePart) -> String,
    onPartChange: (DatePart, String) -> Unit,
    modifier: Modifier,
) {
    val bodyFont = LocalBodyFontFamily.current
    val shape = RoundedCornerShape(9.dp)
    Row(
        modifier = modifier
            .height(46.dp)
            .background(colors.surface, shape)
            .border(if (active) 2.dp else 1.dp, if (active) accent else colors.border, shape)
            .padding(start = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label.uppercase(Locale.ROOT),
            modifier = Modifier.padding(end = 4.dp),
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 0.8.sp,
        )
        parts.forEachIndexed { index, part ->
            // The year field is wider and takes four digits instead of two.
            val isYear = part == DatePart.Year
            Box(modifier = Modifier.weight(if (isYear) 1.6f else 1f).fillMaxHeight()) {
                // Remembering the callback per part keeps the same lambda instance across
                // recompositions while onPartChange and part are unchanged.
                DateSegmentField(
                    value = partValue(part),
                    maxLength = if (isYear) 4 else 2,
                    accent = accent,
                    colors = colors,
                    onValueChange = remember(onPartChange, part) { { text: String -> onPartChange(part, text) } },
                    modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                )
                // The caption is overlaid at the bottom of the same box, under the centred input,
                // to fit the fixed 46 dp row height.
                Text(
                    text = part.caption.uppercase(Locale.ROOT),
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 1.dp),
                    color = colors.faint,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    letterSpacing = 0.5.sp,
                    lineHeight = 10.sp,
                )
            }
            if (index < parts.lastIndex) {
                Text(
                    text = separator,
                    modifier = Modifier.padding(horizontal = 1.dp),
                    color = colors.faint,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFont,
                )
            }
        }
    }
}

/** The month's first three letters: "Jan", "Feb" … */
private val kotlinx.datetime.Month.abbrev: String
    get() = name.take(3).lowercase().replaceFirstChar { it.uppercase() }

/**
 * Label for the single-date sheet's dismiss button.
 */
@Composable
private fun outlinedButtonLabel(bodyFont: FontFamily) {
    Text("Cancel", fontFamily = bodyFont, fontWeight = FontWeight.W700)
}

// The label reads in black or white, whichever stands out on the accent fill.
@Composable
private fun confirmButtonLabel(accent: Color, bodyFont: FontFamily) {
    Text(
        "Select",
        color = if (accent.luminance() > 0.5f) Color.Black else Color.White,
        fontFamily = bodyFont,
        fontWeight = FontWeight.W700,
    )
}

@Composable
private fun DateSegmentField(
    value: String,
    maxLength: Int,
    accent: Color,
    colors: CalendarColors,
    onValueChange: (String) -> Unit,
    modifier: Modifier
) {
    // Non-digits are stripped before truncating, so typing or pasting "12a3" into a two-digit
    // segment yields "12". The parent sees only cleaned text.
    BasicTextField(
        value = value,
        onValueChange = { raw ->
            onValueChange(raw.filter(Char::isDigit).take(maxLength))
        },
        modifier = modifier,
        textStyle = TextStyle(
            color = colors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
            textAlign = TextAlign.Center
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        cursorBrush = SolidColor(accent)
    )
}
