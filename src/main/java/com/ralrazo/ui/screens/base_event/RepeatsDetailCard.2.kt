package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.dsl.RuleSegments
import com.ralrazo.dsl.SegmentStatus
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/** Splits a rule's segments by their status on the given day, each with its "From …" / "Until …" note. */
private fun listedSegments(
    rule: String,
    seriesStart: LocalDate,
    referenceDay: LocalDate,
): ListedSegments {
    val listed = RuleSegments.of(rule).map { segment ->
        val status = RuleSegments.statusOn(segment, referenceDay, seriesStart)
        val stamp = when (status) {
            SegmentStatus.InEffect -> null
            SegmentStatus.StartsLater ->
                segment.bounds.start?.let { "From ${shortDate(it)}" }
            // This stays null when lastDay returns null, so such a segment is listed without a
            // note.
            SegmentStatus.Ended ->
                RuleSegments.lastDay(segment, seriesStart)?.let { "Until ${shortDate(it)}" }
        }
        ListedSegment(segment, status, stamp)
    }
    // Segments in effect keep the rule's order. In the starts-later group, a segment with no start
    // sorts first. In the ended group, a segment with no last day sorts last.
    return ListedSegments(
        inEffect = listed.filter { it.status == SegmentStatus.InEffect },
        startsLater = listed.filter { it.status == SegmentStatus.StartsLater }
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
        // endDate wins only when there is no count-based last day to compare or it falls strictly
        // earlier. On a tie the count line is shown. For example, limit 5 with last day 10 Mar and
        // endDate 1 Mar gives "Ends On 1 Mar".
        endDate != null && (limit == null || lastDay == null || endDate < lastDay) ->
            "Ends On ${repeatEndLineDay(thisYear, endDate)}"
        limit != null -> buildString {
            // A limit of exactly 1 takes the singular "Occurrence".
            append("Ends After ").append(limit)
                .append(if (limit == 1) " Occurrence" else " Occurrences")
            if (lastDay != null) append(", Last On ").append(repeatEndLineDay(thisYear, lastDay))
        }
        else -> null
    }

@Composable
private fun EndLine(text: String) {
    Text(
        text,
        Modifier.padding(start = 27.dp, bottom = 8.dp),
        color = LocalCalendarColors.current.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 0.5.sp,
    )
}

/** "12 Aug": day and short month name, no year. */
private fun shortDate(date: LocalDate): String =
    "${date.day} ${ShortMonths[date.month.number - 1]}"
