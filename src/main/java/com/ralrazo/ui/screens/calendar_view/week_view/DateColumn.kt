package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.DAY_FULL
import com.ralrazo.DAY_HEADERS
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.rendering.verticalText
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The left date column. Each cell stacks the weekday abbreviation above the date number; the date
 * number is circled in the accent colour when it is today; clicking a cell reports its index to
 * [onDateClick]. Cell heights come from [dayLayouts] so rows align with the per-day columns.
 *
 * On a wide screen the column is wider and the weekday is rotated to read bottom-to-top to the left
 * of the date number. Otherwise the compact two-line cell is used.
 * [timeHeaderHeight] is the height of the band above the first cell (default [headerHeight]), and
 * [rulerSpace] decides whether that band plus a 1dp rule is left empty above the first cell so the
 * rows stay aligned with the time grid.
 */
@Composable
fun DateColumn(
    weekDates: List<LocalDate>,
    dayLayouts: List<DayLayout>,
    today: LocalDate,
    colors: CalendarColors,
    inter: FontFamily,
    onDateClick: (Int) -> Unit,
    wide: Boolean = false,
    timeHeaderHeight: Dp = HeaderHeight,
    rulerSpace: Boolean = true,
) {
    val columnWidth = if (wide) dateColWidthWide else dateColWidth
    // The wide column's weekday-label size and letter-spacing, shared by the rotated labels so they
    // all read at one size - the widest day's word still fitting the smallest cell, so it neither
    // wraps nor truncates. Null unless wide; and the weekday is left out entirely (date alone) once
    // no size fits.
    val labelFit = if (wide) columnLabelFit(weekDates, dayLayouts, inter) else null
    Column(
        modifier = Modifier.width(columnWidth),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Leaves the header band and its rule empty above the first cell so the rows line up with
        // the time grid.
        if (rulerSpace) {
            // The extra 1dp stands for the rule drawn under the header band, so the first row
            // starts where the grid's first row does.
            Spacer(Modifier.height(timeHeaderHeight + 1.dp))
        }
        weekDates.forEachIndexed { i, date ->
            val isToday = date == today
            // dayLayouts is read with the same index as weekDates, so it must hold at least as
            // many entries.
            Box(
                modifier = Modifier
                    .width(columnWidth)
                    // Exactly this day's row height, so the labels line up with its segments
                    // rather than with a uniform slot.
                    .height(dayLayouts[i].rowHeightDp.dp)
                    .helpTopic("week.day")
                    .background(if (isToday) colors.accentBg else Color.Transparent)
                    .clickable { onDateClick(i) },
                contentAlignment = Alignment.Center
            ) {
                if (wide) {
                    WideDayCell(i, date, isToday, colors, inter, dayLayouts[i].rowHeightDp, labelFit)
                } else {
                    // The weekday word comes from the cell's position, not from date's weekday, so
                    // weekDates[0] must be the day that DAY_HEADERS[0] names.
                    NarrowDayCell(i, date, isToday, colors, inter)
                }
            }
            // Dividers go only between cells, so with seven days the seventh gets none and the
            // column's total height is the row heights plus six 1dp rules.
            if (i < 6) {
                HorizontalDivider(thickness = 1.dp, color = colors.border)
            }
        }
    }
}

/**
 * The compact mobile cell: the uppercase weekday above the date number, stacked in one centred column.
 */
@Composable
private fun NarrowDayCell(
    index: Int,
    date: LocalDate,
    isToday: Boolean,
    colors: CalendarColors,
    inter: FontFamily,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = DAY_HEADERS[index].uppercase(),
            color = colors.faint,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = inter,
            letterSpacing = 0.8.sp
        )
        Spacer(Modifier.height(2.dp))
        DayNumber(date, isToday, colors, inter, diameter = 32.dp, fontSize = 16.sp)
    }
}

/**
 * The measured width is only right if this style matches the Text in WideDayCell; change size,
 * weight, font or spacing in both places.
 */
private fun styleOf(fit: DayLabelFit, inter: FontFamily) = TextStyle(
    fontSize = fit.fontSize, fontWeight = FontWeight.Bold,
    fontFamily = inter, letterSpacing = fit.letterSpacing,
)

/**
 * Picks the wide column's weekday content to suit its cells. The rotated label has to fit the
 * shortest row less 8dp, across every day of the week. In order of preference:
 *  1. the full day name at 12sp;
 *  2. the short day name at 12sp;
 *  3. the short day name at 8sp;
 *  4. none - the date stands alone.
 */
@Composable
private fun columnLabelFit(
    weekDates: List<LocalDate>,
    dayLayouts: List<DayLayout>,
    inter: FontFamily,
): DayLabelFit? {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The widest width needed to render the picked weekday words at the given size and letter
    // spacing, across every day - measured for real, since letter spacing breaks any estimate.
    fun widest(pick: (Int) -> String, size: TextUnit, spacing: TextUnit): Pair<DayLabelFit, Dp> {
        val widths = weekDates.indices.map { i ->
            val fit = DayLabelFit(pick(i), size, spacing)
            // The measurer reports pixels, so the density converts them to dp before comparing
            // with room.
            with(density) { measurer.measure(fit.text, styleOf(fit, inter)).size.width.toDp() }
        }
        // Only the size, the spacing and the widest width are read later; the label text is filled
        // in per cell by WideDayCell. max() throws on an empty weekDates.
        return DayLabelFit("", size, spacing) to widths.max()
    }
    // Narrowest cell, less some padding.
    val room = dayLayouts.minOf { it.rowHeightDp }.dp - 8.dp
    val forms = listOf(
        widest({ DAY_FULL[it].uppercase() }, 12.sp, 1.6.sp),    // 1. full name, normal size
        widest({ DAY_HEADERS[it].uppercase() }, 12.sp, 1.6.sp), // 2. short name, normal size
        widest({ DAY_HEADERS[it].uppercase() }, 8.sp, 0.6.sp),  // 3. short name, smallest size
    )
    // The forms are tried in order of preference. indexOfFirst gives -1 when none fits, which
    // falls through to null.
    val chosen = forms.indexOfFirst { (_, w) -> w <= room }
    return when (chosen) {
        // "full" and "short" are markers, not display text: WideDayCell checks for "full" and
        // swaps in the day's own word.
        0 -> DayLabelFit("full", 12.sp, 1.6.sp)
        1 -> DayLabelFit("short", 12.sp, 1.6.sp)
        2 -> DayLabelFit("short", 8.sp, 0.6.sp)
        // 4. null: no form fits - the date stands alone.
        else -> null
    }
}

/**
 * The wider desktop cell: the weekday rotated to read bottom-to-top, placed to the left of the date
 * number, whose circle and digits scale with the row height.
 *
 * No weekday content (without a [labelFit]) leaves only the date.
 */
@Composable
private fun WideDayCell(
    index: Int,
    date: LocalDate,
    isToday: Boolean,
    colors: CalendarColors,
    inter: FontFamily,
    rowHeightDp: Float,
    labelFit: DayLabelFit?,
) {
    // One size for every day's rotated word so the column reads evenly; the word is the uppercase
    // full day name or the short day name, as chosen for the column.
    val label = labelFit?.copy(
        text = if (labelFit.text == "full") DAY_FULL[index].uppercase() else DAY_HEADERS[index].uppercase(),
    )
    // Tracks the row height, kept 4dp short of it, capped at 48dp and never below 20dp; the digits
    // are 15/24 of the circle so they stay proportionate.
    val diameter = minOf(48.dp, (rowHeightDp - 4).dp).coerceAtLeast(20.dp)
    // Example: a 177dp row gives 173dp, capped to a 48dp circle with 30sp digits. A 22dp row gives
    // 18dp, raised to 20dp with 12.5sp digits.
    val numberSize = (diameter.value * (15f / 24f)).sp
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null label happens when no form fits the column. The Row then holds only the number,
        // with no 6dp gap.
        if (label != null) {
            Text(
                text = label.text,
                // Rotate -90° so the weekday reads bottom-to-top, to the LEFT of the number.
                modifier = Modifier.verticalText(-90f),
                color = colors.faint,
                fontSize = label.fontSize,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                letterSpacing = label.letterSpacing,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The circle and digits here are sized from the row, unlike the fixed 32dp/16sp in
        // NarrowDayCell.
        DayNumber(date, isToday, colors, inter, diameter, numberSize)
    }
}

/**
 * The day-of-month number in a circle, accented when [isToday]. The circle is exactly [diameter] and
 * centres the glyph, whose size is [fontSize].
 */
@Composable
private fun DayNumber(
    date: LocalDate,
    isToday: Boolean,
    colors: CalendarColors,
    inter: FontFamily,
    diameter: Dp,
    fontSize: TextUnit,
) {
    Box(
        modifier = Modifier
            .size(diameter)
            .clip(CircleShape)
            .background(if (isToday) colors.accent else Color.Transparent),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = date.dayOfMonth.toString(),
            color = if (isToday) Color.White else colors.text,
            fontSize = fontSize,
            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
            fontFamily = inter,
            textAlign = TextAlign.Center,
            // Centre the glyph inside the circle rather than leaving the default line-height space below.
            style = TextStyle(
                lineHeight = fontSize,
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both
                )
            )
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun DateColumn_Preview() {
    // These are seven consecutive days starting at previewDate. With the shortest rows at 72dp,
    // the wide label would get 64dp of room.
    val weekDates = (0..6).map { PreviewDate.plus(DatePeriod(days = it)) }
    // Uneven day heights, as produced when one day carries more segments than the others - so the
    // previews exercise the per-day cell heights rather than a uniform slot.
    val heights = listOf(72f, 72f, 112f, 72f, 92f, 72f, 72f)
    // DateColumn reads only the last argument, rowHeightDp, so the other fields are left empty or
    // zero.
    val dayLayouts = heights.map { DayLayout(emptyList(), emptyList(), 0, 0f, it) }
    androidx.compose.runtime.CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors
    ) {
        val colors = LocalCalendarColors.current
        val inter = LocalBodyFontFamily.current
        // Today is the third day, which is also the tallest row, so the preview shows the accent
        // on an uneven cell.
        DateColumn(weekDates, dayLayouts, today = weekDates[2], colors, inter, onDateClick = {})
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun DateColumnWide_Preview() {
    val weekDates = (0..6).map { PreviewDate.plus(DatePeriod(days = it)) }
    // Uniform 177dp rows leave 169dp for the rotated word and push the date circle to its 48dp
    // cap.
    val dayLayouts = List(7) { DayLayout(emptyList(), emptyList(), 0, 0f, 177f) }
    androidx.compose.runtime.CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors
    ) {
        val colors = LocalCalendarColors.current
        val inter = LocalBodyFontFamily.current
        // Today falls on the fourth day here, checking the accent background and circle in the
        // wide layout.
        DateColumn(weekDates, dayLayouts, today = weekDates[3], colors, inter, onDateClick = {}, wide = true)
    }
}
