package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.CalendarViewMode
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.units.Month
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.calendar.BarSegmentShape
import com.ralrazo.ui.calendar.EventSegment
import com.ralrazo.ui.calendar.PillTitle
import com.ralrazo.ui.calendar.endInset
import com.ralrazo.ui.calendar.pillTextEndPadding
import com.ralrazo.ui.calendar.renderHeightDp
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.visibility.matchesTagFilter
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

private val PillCorner = 4.dp
private val PillChevron = 0.dp

private val DimmedPill = Color(0xFFD0D0D0)
private val DimmedPillInk = Color.White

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
    val theme = LocalCalendarThemeMode.current
    val instance = segment.instance
    // Events outside the active tag filter are drawn greyed out.
    val dimmed = !instance.matchesTagFilter(state.tagFilter)
    val colour = instance.event.eventColour.colourForTheme(theme)
    // Precedence is dimmed grey, then the slug colour when one is given, then the event's own
    // colour for the current theme.
    val bg = when {
        dimmed -> DimmedPill
        slugColour != null -> slugColour.asComposeColor()
        else -> colour.asComposeColor()
    }
    // Text colour is judged against the same colour that fills the pill, so a slug colour
    // overrides the event colour here too.
    val ink = when {
        dimmed -> DimmedPillInk
        (slugColour ?: colour).isLight() -> Color.Black
        else -> Color.White
    }
    val shape = BarSegmentShape(
        startsTrue = segment.startsTrue,
        endsTrue = segment.endsTrue,
        corner = PillCorner,
        chevron = PillChevron,
        taper = endInset,
    )
    val found = search.isHit(instance)
    val pillModifier = Modifier
        .offset(x = x, y = y)
        .width(width)
        .height(renderHeightDp(segment).dp)
        .alpha(if (search.active && !found) 0.22f else 1f)
        .locateRings(if (found) locate else null, bg, PillCorner)
        .background(bg, shape)
        .a11yRow(SpokenLabels.event(instance, row = true))
    Box(modifier = pillModifier, contentAlignment = Alignment.Center) {
        val fontFamily = LocalBodyFontFamily.current
        // Pad the start only when the segment really starts here, matching the tapered end drawn
        // by the shape.
        val leadingPadding = if (segment.startsTrue) endInset else 0.dp
        val trailingPadding = pillTextEndPadding
        PillTitle(
            segment = segment,
            ink = ink,
            fontFamily = fontFamily,
            modifier = Modifier.padding(start = leadingPadding, end = trailingPadding),
        )
    }
}

private fun LocalDate.isWeekend(): Boolean =
    dayOfWeek == DayOfWeek.SATURDAY || dayOfWeek == DayOfWeek.SUNDAY

fun openMonth(state: CalendarState, month: Month) {
    val today = state.today
    // If the month holds today, open on today's date; otherwise jump to the month itself.
    if (today.year == month.year && today.monthNumber == month.month) {
        state.showDate(today)
    } else {
        state.jumpTo(month)
    }
    state.calendarViewMode = CalendarViewMode.Month
}

/**
 * With width 700, columns 7 and column 3, the cell is 100 wide and starts at x 300. Columns must
 * be positive.
 */
private fun cellRect(column: Int, columns: Int, width: Int, height: Int): Rect {
    val cell = width.toFloat() / columns
    return Rect(Offset(x = column * cell, y = 0f), Size(cell, height.toFloat()))
}
