package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.util.blendedWith
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

@Composable
private fun MoreCounts(more: IntArray, cellW: androidx.compose.ui.unit.Dp, y: androidx.compose.ui.unit.Dp) {
    val colors = LocalCalendarColors.current
    // The index c is the column, and columns with a zero count get no label.
    more.forEachIndexed { c, n ->
        if (n == 0) return@forEachIndexed
        Text(
            "+$n",
            Modifier.offset(x = cellW * c + 5.dp, y = y),
            color = colors.muted,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 11.sp,
            maxLines = 1,
        )
    }
}

// ── planner canvas ────────────────────────────────────────────────────────────

@Composable
private fun Modifier.plannerDays(
    row: PlannerRowModel,
    cellW: androidx.compose.ui.unit.Dp,
    today: LocalDate,
    marked: () -> LocalDate?,
    openDate: LocalDate,
): Modifier {
    val colors = LocalCalendarColors.current
    val theme = LocalCalendarThemeMode.current
    // Out-of-month cells are darkened in the dark theme and lightened otherwise, so they stand
    // apart from the surface either way.
    val notInM =
        if (theme == ThemeColourTransformer.Theme.DARK) colors.surface.blendedWith(Color.Black, 0.20f)
    else colors.surface.blendedWith(Color.White, 0.35f)

    return drawBehind {
        // Pixel width is resolved inside the draw scope, where density is available.
        val w = cellW.toPx()

        // Out-of-month and weekend column shading
        row.dates.forEachIndexed { c, date ->
            if (date.monthNumber != row.month.month) {
                // Out-of-month shading takes precedence, so weekend tint applies only to days
                // inside the row's month.
                drawRect(notInM, topLeft = Offset(w * c, 0f), size = Size(w, size.height))
            } else if (date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY) {
                drawRect(colors.muted.copy(alpha = 0.05f), topLeft = Offset(w * c, 0f), size = Size(w, size.height))
            }
        }

        // Bars clipped to within this row
        clipRect(left = 0f, top = TOP_PAD.toPx(), right = w * 7, bottom = TOP_PAD.toPx() + rowHeightPx(cellW).toPx()) {
            // Speaker — outlined fill
            row.occ.reduced.forEach { bar ->
                drawPlanBar(bar, cellW, row, w, colors.speaker, 10.sp, filled = false, double = bar.conflict, alpha = bar.alpha)
            }
            // Personal — solid
            row.occ.personal.forEach { bar ->
                drawPlanBar(bar, cellW, row, w, colors.personal, 10.sp, filled = true, double = bar.conflict, alpha = bar.alpha)
            }
            // Event — bold solid ALL CAPS
            row.occ.events.forEach { bar ->
                drawPlanBar(bar, cellW, row, w, colors.event, 10.2.sp, isEvent = true, double = bar.conflict, letter = bar.letter)
            }
        }

        // Darkening on hidden layers
        row.occ.reducedLayers.forEachIndexed { lane, r ->
            if (lane == 0) return@forEachIndexed
            // Negative start or end columns are clamped to column 0. For example, col0 = -2 and
            // col1 = 1 covers columns 0 to 1.
            val s0 = r.col0.coerceAtLeast(0); val s1 = r.col1.coerceAtLeast(0)
            // Insets the shade 2px from each column edge. With w = 40, columns 1 to 3 give x0 = 42
            // and x1 = 158.
            val x0 = w * s0 + 2f; val x1 = w * (s1 + 1) - 2f
            // Skips spans with no width, such as col1 before col0 or cells narrower than 4px.
            if (x1 <= x0) return@forEachIndexed
            // Lane 0 is never darkened. Lane n sits n × STRIDE_PX below TOP_PAD, matching the bar
            // stacking.
            drawRect(Color.Black.copy(alpha = 0.50f), topLeft = Offset(x0, TOP_PAD.toPx() + lane * STRIDE_PX), size = Size(x1 - x0, BAR_PX))
        }

        // Today ring
        val todayCol = row.dates.indexOfFirst { it == today }
        // indexOfFirst gives -1 when today is not in this row, so no ring is drawn.
        if (todayCol >= 0) {
            // The 2px horizontal and 1px vertical inset keeps the 3px stroke inside today's
            // column.
            drawRoundRect(colors.accent, topLeft = Offset(w * todayCol + 2f, 1f), size = Size(w - 4f, size.height - 2f),
                cornerRadius = CornerRadius(5.dp.toPx()), style = Stroke(3f))
        }
    }
}

@Composable
private fun DayNumbers(row: PlannerRowModel, cellW: androidx.compose.ui.unit.Dp, today: LocalDate) {
    val colors = LocalCalendarColors.current
    // Days from neighbouring months get no number and no spoken label, only shading.
    row.dates.forEachIndexed { c, date ->
        if (date.monthNumber != row.month.month) return@forEachIndexed
        val isT = date == today
        Text(
            "${date.dayOfMonth}",
            // Each day number carries the spoken date for screen readers.
            modifier = Modifier.offset(x = cellW * c + 5.dp, y = 3.dp)
                .a11yRow(label = SpokenLabels.date(date, today), null),
            color = if (isT) colors.accent else if (date.isWeekend()) colors.muted else colors.text,
            fontSize = 10.5.sp,
            fontWeight = if (isT) FontWeight.Bold else FontWeight.Normal,
            fontFamily = LocalBodyFontFamily.current,
            maxLines = 1,
        )
    }
}
