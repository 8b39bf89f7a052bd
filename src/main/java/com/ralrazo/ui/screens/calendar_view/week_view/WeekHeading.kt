/*
 * Draws the heading above a week view: the date range of a seven-day week, its year, a Today chip,
 * previous and next arrows, and help controls. WeekHeading works out the Sunday and the range
 * string with weekRangeText. It then picks a stacked layout or a single-row layout from
 * inlineYear. Both layouts reuse the same two composable lambdas, so the year row and range text
 * match apart from font size. The function holds no state and only forwards taps to the caller's
 * callbacks, so moving between weeks means the caller passes a new monday.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.MONTH_NAMES
import com.ralrazo.MONTH_SHORT
import com.ralrazo.help.HelpButton
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.screens.calendar_view.CalendarHeadingHelpButton
import com.ralrazo.ui.screens.calendar_view.TodayChip
import com.ralrazo.ui.screens.calendar_view.ViewNavArrow

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun WeekHeading(
    monday: LocalDate,
    today: LocalDate,
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onTodayTap: () -> Unit,
    useFullMonthNames: Boolean = false,
    inlineYear: Boolean = false,
) {
    // Adds six days whatever weekday monday falls on, so the span is always seven days inclusive;
    // DatePeriod rolls over month and year ends, e.g. 28 Apr 2025 gives 4 May 2025.
    val sunday = monday.plus(DatePeriod(days = 6))
    val range = weekRangeText(monday, sunday, useFullMonthNames)
    // The closed range includes both ends, so today equal to monday or sunday counts as this week;
    // the first preview has 14 May in 12..18 May, giving true.
    val isThisWeek = (monday..sunday).contains(today)

    // The secondary row: year (bold, spaced-out) + the "Today" chip, shared by both layouts.
    val yearAndToday: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The year comes from monday alone, so a week from 29 Dec 2025 to 4 Jan 2026 shows
            // 2025 even though the range ends in January.
            Text(
                monday.year.toString(), color = colors.faint, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, fontFamily = inter, letterSpacing = 3.sp,
            )
            // Passes quiet as true only while today lies inside the displayed week.
            TodayChip(onClick = onTodayTap, quiet = isThisWeek)
        }
    }
    // Week range text — same on both layouts, smaller when inlined with the year.
    val rangeText: @Composable () -> Unit = {
        Text(
            range, color = colors.text, fontSize = if (inlineYear) 20.sp else 26.sp,
            fontWeight = FontWeight.Bold, fontFamily = headerFont, textAlign = TextAlign.Center,
            softWrap = false, maxLines = 1,
        )
    }

    // inlineYear defaults to false, so callers get the stacked layout unless they opt into the
    // single row.
    if (!inlineYear) {
        // Stacked layout: the year+Today row sits above the range, arrows either side of the range.
        Box(Modifier.fillMaxWidth()) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The year row and the range text are wrapped separately, both under the
                // "week.heading" topic, because the arrows sit between them in this layout.
                Box(Modifier.helpTopic("week.heading")) { yearAndToday() }
                Spacer(Modifier.height(2.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ViewNavArrow(
                        true,
                        colors = colors,
                        label = "Previous Week",
                        modifier = Modifier.helpTopic("week.arrows"),
                        onClick = onPrev,
                    )
                    Box(Modifier.helpTopic("week.heading")) { rangeText() }
                    ViewNavArrow(
                        false,
                        colors = colors,
                        label = "Next Week",
                        modifier = Modifier.helpTopic("week.arrows"),
                        onClick = onNext,
                    )
                }
            }
            // Being the later child of the outer Box, the help button is drawn over the Column
            // rather than taking space in it.
            CalendarHeadingHelpButton(0.dp)
        }
    } else {
        // Single-row layout: arrows / inlined (range · year · Today) / help.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ViewNavArrow(
                true,
                colors = colors,
                label = "Previous Week",
                modifier = Modifier.helpTopic("week.arrows"),
                onClick = onPrev,
            )
            // weight(1f) gives the middle row all width left over by the arrows and help button,
            // and Center then keeps the inlined group centred within that span.
            Row(
                Modifier.weight(1f).padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    Modifier.helpTopic("week.heading"),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    rangeText()
                    Spacer(Modifier.width(10.dp))
                    yearAndToday()
                }
            }
            // In this layout the help button is a row item just before the next arrow, not an
            // overlay as in the stacked layout.
            HelpButton()
            ViewNavArrow(
                false,
                colors = colors,
                label = "Next Week",
                modifier = Modifier.helpTopic("week.arrows"),
                onClick = onNext,
            )
        }
    }
}

/**
 * "13 to 19 May" when the week stays within one month, "28 Apr to 4 May" when it spans
 * a month boundary. Full month names when [useFullMonthNames] is set, ASCII " to ".
 */
fun weekRangeText(monday: LocalDate, sunday: LocalDate, useFullMonthNames: Boolean = false): String {
    // Both lists are indexed with monthNumber - 1, so January (1) reads index 0 and December (12)
    // reads index 11.
    val names = if (useFullMonthNames) MONTH_NAMES else MONTH_SHORT
    // Only month numbers are compared, not years; a week from 29 Dec to 4 Jan has 12 and 1, so it
    // takes the two-month form.
    return if (monday.monthNumber == sunday.monthNumber) {
        "${monday.dayOfMonth} to ${sunday.dayOfMonth} ${names[sunday.monthNumber - 1]}"
    } else {
        "${monday.dayOfMonth} ${names[monday.monthNumber - 1]} to ${sunday.dayOfMonth} ${names[sunday.monthNumber - 1]}"
    }
}

// --- Previews ----------------------------------------------------------------------------

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekHeading_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // Monday 12 May and Sunday 18 May share a month, so this shows the same-month range in the
        // stacked layout, with today inside the week.
        WeekHeading(
            monday = LocalDate(2025, 5, 12),
            today = LocalDate(2025, 5, 14),
            colors = LightSandColors,
            inter = FontFamily.Default,
            headerFont = FontFamily.Default,
            onPrev = {},
            onNext = {},
            onTodayTap = {},
        )
    }
}

/** The single-row layout: arrows + the (range · year · Today) inlined row + help. */
@Preview(widthDp = 763, showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekHeadingInlineYear_Preview() {
    // Same week as the first preview, but in the single-row layout with the smaller range font.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        WeekHeading(
            monday = LocalDate(2025, 5, 12),
            today = LocalDate(2025, 5, 14),
            colors = LightSandColors,
            inter = FontFamily.Default,
            headerFont = FontFamily.Default,
            onPrev = {},
            onNext = {},
            onTodayTap = {},
            inlineYear = true,
        )
    }
}

/**
 * Monday 28 Apr plus six days is 4 May, so the range uses the two-month form; today 14 May falls
 * outside, so the Today chip is not quiet.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekHeadingNotThisWeek_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        WeekHeading(
            monday = LocalDate(2025, 4, 28),
            today = LocalDate(2025, 5, 14),
            colors = LightSandColors,
            inter = FontFamily.Default,
            headerFont = FontFamily.Default,
            onPrev = {},
            onNext = {},
            onTodayTap = {},
        )
    }
}
