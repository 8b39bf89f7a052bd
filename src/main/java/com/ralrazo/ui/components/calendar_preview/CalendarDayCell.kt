/*
 * Draws one day-of-month cell for the calendar preview grid, styled from calendar colours and a
 * body font read from composition locals. The caller passes flags for selection, search match and
 * today, and the function resolves them by a fixed priority into a fill, a text colour, a weight
 * and an optional dot. A preview composable shows the states side by side.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.util.inkOn
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * One square cell in the month grid showing a day-of-month.
 *
 * States:
 * - default — muted text, transparent background
 * - matching (search hit) — accent-tinted rounded background (22% alpha), bold
 *   number in a contrasting ink, plus a small dot beneath it
 * - today — accent number, no fill
 * - selected — solid accent background, bold number in a contrasting ink
 */
@Composable
fun CalendarDayCell(
    day: Int,
    isMatching: Boolean = false,
    isToday: Boolean = false,
    isSelected: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Both values come from composition locals, so the cell takes whatever those locals provide
    // where it is composed.
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current

    // Selected is checked first, so a day that is both selected and matching gets the solid
    // accent, not the 22% tint; today never changes the fill.
    val background = when {
        isSelected -> colors.accent
        isMatching -> colors.accent.copy(alpha = 0.22f)
        else -> Color.Transparent
    }
    // Same priority as the fill: selected, then matching, then today. A matching day that is also
    // today therefore shows the matching ink, not the accent. For the two filled states the ink
    // comes from inkOn on the chosen fill, given colors.bg and a second candidate colour.
    val textColor = when {
        isSelected -> background.inkOn(colors.bg, Color.White)
        isMatching -> background.inkOn(colors.bg, colors.accent)
        isToday -> colors.accent
        else -> colors.muted
    }

    // aspectRatio(1f) keeps the cell square at whatever width the grid gives it, and the 6.dp
    // rounding shapes only the fill.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .background(background, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Weight follows the fill: a selected or matching cell is bold, while a today-only
            // cell stays normal weight.
            Text(
                text = day.toString(),
                color = textColor,
                fontSize = 13.sp,
                fontWeight = if (isMatching || isSelected) FontWeight.Bold else FontWeight.Normal,
                fontFamily = font,
            )
            // The dot is dropped on a selected cell, where an accent dot would vanish on the solid
            // accent fill. A 4.dp box with 2.dp corners makes it a circle.
            if (isMatching && !isSelected) {
                Box(
                    modifier = Modifier
                        .size(4.dp)
                        .background(colors.accent, RoundedCornerShape(2.dp)),
                )
            }
        }
    }
}

/**
 * The preview background is a fixed colour, independent of the calendar palette.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CalendarDayCellPreview() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Matching, today and selected, in that order.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CalendarDayCell(day = 15, isMatching = true, isToday = false, isSelected = false, modifier = Modifier.size(36.dp))
            CalendarDayCell(day = 15, isMatching = false, isToday = true, isSelected = false, modifier = Modifier.size(36.dp))
            CalendarDayCell(day = 15, isMatching = false, isToday = false, isSelected = true, modifier = Modifier.size(36.dp))
        }
        // Default first, then matching and today again for comparison against the plain cell.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CalendarDayCell(day = 15, isMatching = false, isToday = false, isSelected = false, modifier = Modifier.size(36.dp))
            CalendarDayCell(day = 15, isMatching = true, isToday = false, isSelected = false, modifier = Modifier.size(36.dp))
            CalendarDayCell(day = 15, isMatching = false, isToday = true, isSelected = false, modifier = Modifier.size(36.dp))
        }
    }
}
