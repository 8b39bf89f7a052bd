package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.a11y.a11yDecorative

private val MonthLabelWidth = 0.dp
private val RowDivider = 0.dp
private val WeekdayHeaderHeight = 0.dp

// ── Weekday header row ────────────────────────────────────────────────────────

// Row of weekday letters above the year grid, followed by a divider line.
@Composable
private fun WeekdayHeader(cellWidth: Dp) {
    val colors = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(WeekdayHeaderHeight)
            .background(colors.bg.copy(alpha = 0.5f))
            .a11yDecorative(),
    ) {
        Box(modifier = Modifier.width(MonthLabelWidth)) // align with month rows
        // Indexed by col % 7, so this must stay exactly seven letters; a shorter string would
        // throw an index error.
        val labels = "MTWTFSS"
        // 37 columns cover any month's offset plus its days
        for (col in 0 until 37) {
            // Weekend columns are indices 5 and 6 of each week, the "SS" in labels, so this check
            // and the letter order both assume weeks start on Monday. For example, col 12 gives 12
            // % 7 = 5, a shaded Saturday.
            val isWe = (col % 7) >= 5
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(cellWidth)
                    .background(if (isWe) colors.bg else Color.Transparent),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text       = labels[col % 7].toString(),
                    color      = if (isWe) colors.faint else colors.muted,
                    fontSize   = 9.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = LocalBodyFontFamily.current,
                    letterSpacing = 0.5.sp,
                    textAlign  = TextAlign.Center,
                )
            }
        }
    }
    // Divider below header
    Box(modifier = Modifier.fillMaxWidth().height(RowDivider).background(colors.divider))
}
