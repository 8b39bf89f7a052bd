/*
 * Draws one text label per hour down a time gutter. TimeGutterLabels walks the hours from
 * gridStart to gridEnd, builds each label's text and vertical position, and passes both to
 * TimeGutterLabel, which draws the text end-aligned on the background colour.
 */
package com.ralrazo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.layout.isLargeTextScale

@Composable
fun TimeGutterLabels(
    gridStart: Int,
    gridEnd: Int,
    hourHeight: Dp,
    gutterWidth: Dp,
    yBaseOffset: Dp = 0.dp,
    colors: CalendarColors = LocalCalendarColors.current,
    inter: FontFamily
) {
    // At a large text scale the labels show the bare hour without `:00`.
    val largeText = isLargeTextScale()
    // The range is inclusive, so a grid from 8 to 10 draws three labels; if gridEnd is below
    // gridStart, nothing is drawn.
    for (h in gridStart..gridEnd) {
        val displayH = if (h == 24) 0 else h
        val label = if (largeText) {
            "$displayH"
        } else {
            "${displayH.toString().padStart(2, '0')}:00"
        }
        // Each label sits one hourHeight below the previous one, starting at yBaseOffset; with
        // 60.dp hours and gridStart 8, hour 10 lands 120.dp below yBaseOffset.
        TimeGutterLabel(
            label = label,
            y = yBaseOffset + hourHeight * (h - gridStart),
            gutterWidth = gutterWidth,
            colors = colors,
            inter = inter
        )
    }
}

@Composable
fun TimeGutterLabel(
    label: String,
    y: Dp,
    gutterWidth: Dp,
    colors: CalendarColors = LocalCalendarColors.current,
    inter: FontFamily
) {
    // The text starts 12.dp above y, and its width is 6.dp less than gutterWidth, so the
    // end-aligned text stops short of the gutter's right edge.
    Text(
        text = label,
        // Hour labels are decorative; screen readers skip them.
        modifier = Modifier
            .offset(y = y - 12.dp)
            .width(gutterWidth - 6.dp)
            .wrapContentHeight(Alignment.CenterVertically, unbounded = true)
            .background(colors.bg)
            .a11yDecorative(),
        color = colors.faint,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
        textAlign = TextAlign.End
    )
}
