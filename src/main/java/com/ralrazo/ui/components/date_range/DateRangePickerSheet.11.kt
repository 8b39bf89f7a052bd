package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import java.util.Locale

// Compact input row: an uppercase label, one field per date part with its caption,
// and the separator between consecutive parts.
@Composable
private fun CompactDateRow(
    label: String,
    parts: List<DatePart>,
    separator: String,
    active: Boolean,
    accent: Color,
    colors: CalendarColors,
    partValue: (DatePart) -> String,
    onPartChange: (DatePart, String) -> Unit,
    modifier: Modifier,
) {
    val bodyFont = LocalBodyFontFamily.current
    // One shape for both background and border keeps their corners aligned.
    val shape = RoundedCornerShape(9.dp)
    Row(
        modifier = modifier
            .height(46.dp)
            .background(colors.surface, shape)
            .border(if (active) 2.dp else 1.dp, if (active) accent else colors.border, shape)
            .padding(start = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label.uppercase(Locale.ROOT),
            modifier = Modifier.padding(end = 4.dp),
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 0.8.sp,
        )
        parts.forEachIndexed { index, part ->
            // The year field is wider and takes four digits instead of two.
            val isYear = part == DatePart.Year
            // Weights split the width left after the label and separators: day, month and year at
            // 1:1:1.6 give the year about 44%.
            Box(modifier = Modifier.weight(if (isYear) 1.6f else 1f).fillMaxHeight()) {
                DateSegmentField(
                    value = partValue(part),
                    maxLength = if (isYear) 4 else 2,
                    accent = accent,
                    colors = colors,
                    onValueChange = remember(onPartChange, part) { { text: String -> onPartChange(part, text) } },
                    modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                )
                // The caption sits in the same Box as the field, pinned over its bottom edge.
                Text(
                    text = part.caption.uppercase(Locale.ROOT),
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 1.dp),
                    color = colors.faint,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    letterSpacing = 0.5.sp,
                    lineHeight = 10.sp,
                )
            }
            // Separators go only between parts, so three parts get two and one part gets none; an
            // empty list leaves only the label.
            if (index < parts.lastIndex) {
                Text(
                    text = separator,
                    modifier = Modifier.padding(horizontal = 1.dp),
                    color = colors.faint,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFont,
                )
            }
        }
    }
}
