package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.MONTH_NAMES
import com.ralrazo.help.helpTopic
import com.ralrazo.helper_extensions.capitalizeFirstLetter
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.number
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Up to this many named matches are listed inline; beyond it we keep it generic. */
private const val NamedMatchesMax = 2

/**
 * The tail of the "search elsewhere" note: ": Meeting, 13 January, and Standup,
 * 14 January." for one or two elsewhere matches, naming each and its day, or a
 * plain "." when there are more than two.
 */
internal fun elsewhereDetail(matches: List<EventInstance>): String {
    // Three or more matches give only "."; one or two fall through and are each named with their
    // day.
    if (matches.size > NamedMatchesMax) return "."
    val named = matches.map { match -> "${match.title}, ${dayAndMonth(match.occurrenceDate)}" }
    // Two matches give ": Meeting, 13 January, and Standup, 14 January."; one gives ": Meeting, 13
    // January."
    return ": " + named.joinToString(", and ") + "."
}

/** A date's day followed by its capitalized month name, e.g. "13 January". */
private fun dayAndMonth(date: LocalDate): String =
    "${date.dayOfMonth} " + MONTH_NAMES[date.month.number - 1].capitalizeFirstLetter()

/**
 * The muted dashed-border note that, on a search, points at matching events in
 * the other tab. The whole note opens that tab: "3 more in Past." counts the
 * matches, and with one or two matches it names each match and its day. The
 * other tab's name is accented so it reads as the tappable part; there is no
 * separate link. The dashed border is drawn in [drawBehind] against the border
 * token.
 */
@Composable
internal fun SearchElsewhereNote(
    matches: List<EventInstance>,
    otherTab: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalCalendarColors.current
    val note = buildAnnotatedString {
        // The count is every match, including those named in the detail, e.g. "2 more in Past: …".
        append("${matches.size} more in ")
        withStyle(SpanStyle(color = palette.accent, fontWeight = FontWeight.Bold)) {
            append(otherTab)
        }
        append(elsewhereDetail(matches))
    }
    // Modifier order matters here. The top padding comes before clip and clickable, so that 14dp
    // gap is not tappable. The inner padding comes after clickable, so the whole padded note takes
    // the tap.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 14.dp)
            .helpTopic("events.elsewhere")
            .clip(RoundedCornerShape(10.dp))
            .drawBehind {
                // The dash intervals 6f on and 5f off are raw pixels, not dp, so dashes stay the
                // same pixel length at every density. The 10dp corner radius matches the clip
                // shape, so the stroke follows the clipped outline.
                drawRoundRect(
                    color = palette.border,
                    cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f))
                    )
                )
            }
            .clickable(onClick = onOpen)
            .a11yLabel(role = Role.Button)
            .padding(horizontal = 13.dp, vertical = 11.dp)
    ) {
        Text(
            text = note,
            fontFamily = LocalBodyFontFamily.current,
            color = palette.muted,
            fontSize = 12.5.sp,
            lineHeight = 18.sp
        )
    }
}

@Preview
@Composable
private fun SearchElsewhereNote_One_Preview() {
    val may = LocalDate(2026, 5, 12)
    val palette = LocalCalendarColors.current
    Box(modifier = Modifier.background(palette.bg).padding(16.dp)) {
        // A single match, so this renders "1 more in Past: Dentist Checkup, 12 May."
        SearchElsewhereNote(
            matches = listOf(
                EventInstance(
                    event = EventSeries(
                        id = "a",
                        title = "Dentist Checkup",
                        startAnchor = DateTimeAnchor.floating(may, LocalTime(14, 0)),
                        endAnchor = DateTimeAnchor.floating(may, LocalTime(15, 0)),
                        startDate = may
                    ),
                    occurrenceDate = may
                )
            ),
            otherTab = "Past",
            onOpen = {}
        )
    }
}
