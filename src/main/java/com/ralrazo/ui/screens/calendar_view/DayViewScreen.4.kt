package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.DAY_FULL
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.MONTH_NAMES
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.calendar.ClockTimeline
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.isoDayNumber

/**
 * The rule is centred on yOffset by lifting it half this height. At zero the box has no height and
 * its top sits exactly on yOffset.
 */
private val MidnightRuleLabelHeight = 0.dp

/** A text style whose glyphs are centred vertically in their line box,
 * with the line's extra space trimmed at top and bottom.
 */
private fun glyphCentred(size: TextUnit) =
  TextStyle(
    fontSize = size,
    lineHeightStyle =
      LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both,
      ),
  )

/** The full date label shown on a midnight rule: weekday, day, month name and year. */
private fun midnightLabel(date: LocalDate): String =
  "${DAY_FULL[date.dayOfWeek.isoDayNumber - 1]} ${date.dayOfMonth} " +
    "${MONTH_NAMES[date.monthNumber - 1]} ${date.year}"

/** A midnight rule: a full-column drawn line with the day label in a pill on top of it,
 * centred vertically on [yOffset].
 */
@Composable
private fun DayRule(label: String, yOffset: Dp, colLeft: Dp, topic: String) {
  val colors = LocalCalendarColors.current
  // The box is shifted right by colLeft but still fills the full parent width. The end padding of
  // colLeft pulls its right edge back to the parent's right edge.
  Box(
    Modifier
      .offset(colLeft, yOffset - MidnightRuleLabelHeight / 2)
      .fillMaxWidth()
      .padding(start = 0.dp, top = 0.dp, end = colLeft, bottom = 0.dp)
      .height(MidnightRuleLabelHeight)
      .helpTopic(topic),
    contentAlignment = Alignment.Center,
  ) {
    // The rule line across the full column width.
    Box(Modifier.fillMaxWidth().height(3.dp).background(colors.border))
    // The date label in a bordered pill over the line.
    val family = LocalBodyFontFamily.current
    // Trimming at both ends keeps the pill's 5 dp vertical padding even around the glyphs, so the
    // label sits centred on the 3 dp line.
    val labelStyle = glyphCentred(11.sp)
    Text(
      text = label,
      modifier = Modifier
        .background(colors.bg, RoundedCornerShape(10.dp))
        .border(1.dp, colors.border, RoundedCornerShape(10.dp))
        .padding(horizontal = 12.dp, vertical = 5.dp),
      color = colors.muted,
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold,
      fontFamily = family,
      maxLines = 1,
      style = labelStyle,
    )
  }
}

/** The pixel top of each day, where every day takes its head height plus its body height. */
fun dayTops(headsPx: List<Float>, daysPx: List<Float>): List<Float> =
  headsPx.indices.runningFold(0f) { top, i -> top + headsPx[i] + daysPx[i] }.dropLast(1)

/** As [dayTops], for days whose bodies all have the same height. */
fun dayTops(headsPx: List<Float>, dayPx: Float): List<Float> =
  dayTops(headsPx, List(headsPx.size) { dayPx })

/** The drawn span of an instance on [timeline]. */
private fun drawnSpan(instance: EventInstance, timeline: ClockTimeline): Pair<Int, Int> =
  drawnSpan(instance.time, instance.duration.toTotalMinutes(), timeline)

/** The drawn span of an event starting at [start] and lasting [durationMinutes],
 * drawn at least 15 minutes long.
 */
private fun drawnSpan(start: LocalTime, durationMinutes: Int, timeline: ClockTimeline): Pair<Int, Int> {
  // Minutes since midnight; seconds are dropped. For example, 09:30 gives 570.
  val startMin = start.hour * 60 + start.minute
  // Zero, negative and very short durations are drawn as 15 minutes so they stay visible. For
  // example, 09:30 lasting 10 minutes gives span(570, 585).
  return timeline.span(startMin, startMin + durationMinutes.coerceAtLeast(15))
}
