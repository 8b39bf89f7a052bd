package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.help.helpTopic
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.new_event.formatClock
import com.example.cal.rules.SubDailyRule

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus

/** The "NEXT TIMES" panel of the repeat sheet — shown only when there is a start time and
 * the rule has clock positions ([SubDailyRule.appearsIn]). Expands the rule with
 * `CoreRuleOccurrenceExpander.expandOccurrences` over a [SEARCH_DAYS]-day window and shows
 * the first [DAYS_SHOWN] days that actually have one or more timed occurrences. A rule that
 * fails to expand shows nothing rather than crashing the sheet. */
@Composable
fun NextTimesSection(dsl: String, startDate: LocalDate, startTime: LocalTime?) {
    if (startTime == null || !SubDailyRule.appearsIn(dsl)) return  // day-granular rule → nothing to show

    // Recomputed only when the rule/start actually change, not on every recomposition.
    val groups = remember(dsl, startDate, startTime) {
        nextTimesByDay(dsl, startDate, startTime)
    }
    // With no timed day, even the heading is left out rather than showing an empty card.
    if (groups.isEmpty()) return

    val colors = LocalCalendarColors.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 22.dp)
            .helpTopic("repeat.next-times"),
    ) {
        Text(
            text = "NEXT TIMES",
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.3.sp,
            modifier = Modifier.padding(bottom = 9.dp),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            for ((date, times) in groups) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = dayLabel(date),
                        color = colors.muted,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .width(82.dp)
                            .padding(top = 1.dp),
                    )
                    // FlowRow, not Row — a single day can hold many clock positions,
                    // so they wrap across lines rather than clip off-screen.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        for (time in times.take(MAX_SHOWN_PER_DAY)) {
                            Text(
                                text = formatClock(time),
                                color = colors.text,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // For example, 11 times on a day shows 8 clocks and "+3 more"; 8 or fewer
                        // gives zero or less, so no label.
                        val extra = times.size - MAX_SHOWN_PER_DAY
                        if (extra > 0) {
                            Text(
                                text = "+$extra more",
                                color = colors.muted,
                                fontSize = 11.5.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

private const val DAYS_SHOWN = 4
private const val SEARCH_DAYS = 31
private const val MAX_SHOWN_PER_DAY = 8

/** Finds the first [DAYS_SHOWN] days with at least one concrete `time`, grouped by date.
 * Falls back to an empty list if the expansion throws. */
internal fun nextTimesByDay(dsl: String, startDate: LocalDate, startTime: LocalTime): List<Pair<LocalDate, List<LocalTime>>> {
    // A throwaway series used only as expander input; start and end share one floating anchor at
    // the chosen start date and time.
    val probe = EventSeries(
        "",
        "",
        startAnchor = DateTimeAnchor.floating(startDate, startTime),
        endAnchor = DateTimeAnchor.floating(startDate, startTime),
        startDate = startDate,
        dslRule = dsl,
    )
    // Any Throwable, Errors included, becomes an empty list, which hides the whole section at the
    // isEmpty check.
    val occurrences = try {
        CoreRuleOccurrenceExpander.expandOccurrences(
            series = probe,
            from = startDate,
            to = startDate.plus(DatePeriod(days = SEARCH_DAYS)),
        )
    } catch (_: Throwable) {
        emptyList()
    }
    // groupBy keeps first-seen order, so take(DAYS_SHOWN) keeps the days in the order the expander
    // returned them. Untimed occurrences are filtered out first, so a day holding only those never
    // uses up one of the DAYS_SHOWN slots.
    val grouped = occurrences
        .filter { it.time != null }
        .groupBy({ it.date }, { it.time!! })
        .entries
        .take(DAYS_SHOWN)
        .map { (date, times) -> date to times }
    return grouped
}

private fun dayLabel(date: LocalDate): String {
    // Both lookups index by enum ordinal, which runs Monday to Sunday and January to December,
    // giving a label such as "Mon 3 Feb" with no year.
    val weekday = arrayOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[date.dayOfWeek.ordinal]
    val month = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")[date.month.ordinal]
    return "$weekday ${date.day} $month"
}
