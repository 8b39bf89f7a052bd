package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.PlannerAlign
import com.ralrazo.models.EventInstance
import com.ralrazo.models.intersects
import com.ralrazo.models.units.Month
import com.ralrazo.ui.calendar.EventSegment
import com.ralrazo.ui.calendar.assignLanes
import com.ralrazo.ui.calendar.pillTitlePass
import com.ralrazo.ui.calendar.pillTitleStyle
import com.ralrazo.ui.components.eventTitleWords

@Composable
private fun AlignSwitch(
  selected: PlannerAlign,
  onSelect: (PlannerAlign) -> Unit,
  modifier: Modifier = Modifier,
) {
  val c = LocalCalendarColors.current
  Row(
      modifier = modifier,
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text("Align:", color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current)
    SmallSegmentedSwitch(
        options = PlannerAlign.entries.map { AlignLabels.getValue(it) },
        selectedIndex = selected.ordinal,
        onSelect = { onSelect(PlannerAlign.entries[it]) },
        contentDescription = "Alignment",
    )
  }
}

/**
 * Builds one planner row per month of [year]: the row dates for [align] and the month's
 * events, with titles fitted to [cellWidth] and packed into lanes.
 */
@Composable
private fun rememberPlannerRows(
  year: Int,
  instances: List<EventInstance>,
  cellWidth: Dp,
  align: PlannerAlign,
): List<PlannerRowModel> {
  val measurer = rememberTextMeasurer()
  val small = pillTitleStyle(LocalBodyFontFamily.current, 10.sp)
  val density = LocalDensity.current
  // Truncating to whole pixels means width changes under one pixel reuse the remembered rows.
  val cellPx = with(density) { cellWidth.toPx() }.toInt()
  // Words from every title and qualifier in view feed one shared title pass, so all
  // pills use the same fit/break decision.
  return remember(instances, year, cellPx, small, density, align) {
    val cols = plannerColumns(align)
    val wordsInView = instances.flatMap { eventTitleWords(it.title, it.qualifier) }.map { it.text }
    val pass = pillTitlePass(measurer, small, 1f, cellPx, density, wordsInView, cols)
    (1..12).map { m ->
      val month = Month(m, year)
      // Keeps any event overlapping the month, so a multi-month event shows in each month it
      // touches.
      val inMonth = instances.filter { it.intersects(month.firstDay(), month.lastDay()) }
      val segs = pass.fit(plannerSegments(month, inMonth, align))
      // One lane per segment is the most ever needed; the floor of 1 keeps an empty month from
      // asking for zero lanes.
      val laned = assignLanes(segs, segs.size.coerceAtLeast(1), columns = cols)
      val pillSegs = laned.segments
      val columnOf = { s: EventSegment -> s.startCol }
      PlannerRowModel(month, plannerRowDates(month, align), pillSegs,
          stackedPillTops(pillSegs, cols, columnOf, 3))
    }
  }
}
