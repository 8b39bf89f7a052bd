package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.calendar.EventSegment
import com.ralrazo.ui.calendar.PillTitlePass
import com.ralrazo.ui.calendar.assignLanes
import com.ralrazo.ui.calendar.fitWeekRow
import com.ralrazo.ui.calendar.pillTitlePass
import com.ralrazo.ui.calendar.toSegments
import kotlinx.datetime.LocalDate

// Calendar grid helpers: lay out one month's event pills into lanes and week heights,
// check those heights against the room available, and draw the weekday header row.

/**
 * Lays out one candidate month at [scale]: splits each event into per-week
 * segments carrying its times-that-day count, fits the titles, assigns each
 * week's segments to lanes and reads each week row's height.
 */
private fun buildMonthFit(
	baseTitleStyle: TextStyle,
	textMeasurer: TextMeasurer,
	cellWidthPx: Int,
	density: Density,
	wordsInView: List<String>,
	visibleMonthEvents: List<EventInstance>,
	weekDates: List<List<LocalDate>>,
	timesThatDay: Map<Pair<String, LocalDate>, Int>,
	visibleMonthStart: LocalDate,
	visibleMonthEnd: LocalDate,
	isLarge: Boolean,
	scale: Float,
): MonthFit {
	val nominalTitleSp = 10f.sp
	// The title size follows scale: at 0.8 the pills use 8sp.
	val pillTitleStyle = baseTitleStyle.copy(fontSize = nominalTitleSp * scale)
	val titlePass = pillTitlePass(textMeasurer, pillTitleStyle, scale, cellWidthPx, density, wordsInView)

	val segments = visibleMonthEvents
		.flatMap { instance ->
			val showTimes = timesThatDay[instance.id to instance.occurrenceDate] ?: 1
			// Every week segment of one instance gets the same count, so an event spanning weeks
			// shows it in each row.
			toSegments(instance, weekDates, visibleMonthStart, visibleMonthEnd)
				.map { it.copy(showTimes = showTimes) }
		}
		.let { titlePass.fit(it) }

	// Maps over every week index, so weeks with no segments still get an entry and assignments
	// stays index-aligned with weekDates.
	val assignments = weekDates.indices.map { weekIndex ->
		assignLanes(
			segments.filter { it.weekIndex == weekIndex },
			2,
			isLarge,
			scale,
		)
	}
	// One height per week, in week order; fitsRoom checks only the largest.
	val weekHeightsDp = assignments.map { fitWeekRow(it, isLarge = isLarge, scale = scale).heightDp }

	return MonthFit(
		scale = scale,
		assignments = assignments,
		weekHeightsDp = weekHeightsDp,
		foldTitleToOneLine = titlePass::foldToOneLine,
	)
}

/**
 * A month fits only if its tallest week row fits in [available]. With no
 * height to honour, everything "fits".
 */
private fun fitsRoom(available: Dp?, attempt: MonthFit): Boolean =
	available == null || (attempt.weekHeightsDp.maxOrNull() ?: 0) <= available.value

/** Weekday header row, one equally weighted cell per header. */
@Composable
private fun DayHeaderRow(headers: List<String>, colors: CalendarColors, fonts: FontFamily) {
	Row(Modifier.fillMaxWidth().a11yDecorative(), verticalAlignment = Alignment.Top) {
		headers.forEach { wd ->
			Text(
				text = wd,
				modifier = Modifier.weight(1f),
				color = colors.faint,
				fontSize = 10.sp,
				fontWeight = FontWeight.Bold,
				fontFamily = fonts,
				textAlign = TextAlign.Center,
			)
		}
	}
}
