package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import kotlinx.datetime.LocalDate

/**
 * Paints a planner row's day cells behind its content: out-of-month and weekend fills, the
 * column rules, a ring around today and an outline around the hovered or open day.
 */
private fun Modifier.plannerDays(
  cellWidth: Dp,
  row: PlannerRowModel,
  marked: () -> LocalDate?,
  notInMonth: Color,
  colors: CalendarColors,
  today: LocalDate,
  openDate: LocalDate?,
): Modifier = drawBehind {
  val cell = cellWidth.toPx()
  row.dates.forEachIndexed { column, date ->
    val left = column * cell
    val inMonth = date.monthNumber == row.month.month
    val weekend = date.isWeekend()
    val topLeft = Offset(left, 0f)
    val cellSize = Size(cell, size.height)
    // Out-of-month fill takes precedence, so weekends are shaded only inside the row's month.
    if (!inMonth) {
      drawRect(notInMonth, topLeft, cellSize)
    } else if (weekend) {
      drawRect(colors.bg, topLeft, cellSize)
    }
    val rule = if (inMonth) colors.divider.copy(alpha = 0.6f) else colors.divider.copy(alpha = 0.3f)
    // The first column gets no leading rule.
    if (column > 0) {
      drawLine(rule, Offset(left, 0f), Offset(left, size.height), 1.dp.toPx())
    }
    if (date == today) {
      // A stroke straddles its path, so a 1dp inset keeps the 2dp ring inside the cell.
      val inset = 1.dp.toPx()
      drawRoundRect(
        colors.accent,
        Offset(left + inset, inset),
        Size(cell - inset * 2, size.height - inset * 2),
        CornerRadius(4.dp.toPx()),
        style = Stroke(2.dp.toPx()),
      )
    }
  }
  // Hover and open outlines go on top of every cell's fill and rules; today keeps its own ring.
  val hoveredDate = marked()
  row.dates.forEachIndexed { column, date ->
    if (date.monthNumber == row.month.month && date != today && (date == hoveredDate || date == openDate)) {
      val inset = 1.5.dp.toPx()
      drawRoundRect(
        colors.border,
        Offset(column * cell + inset, inset),
        Size(cell - inset * 2, size.height - inset * 2),
        CornerRadius(4.dp.toPx()),
        style = Stroke(1.5.dp.toPx()),
      )
    }
  }
}
