package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.dates.preferredDateOrder
import kotlinx.datetime.LocalDate

// Segmented date field: a label, then a bordered row of day, month and year segments
// in locale order, separated by the preferred date delimiter.
@Composable
fun SegmentedDateField(
    label: String,
    date: LocalDate?,
    active: Boolean,
    accent: Color,
    colors: CalendarColors,
    onDateChange: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val bodyFont = LocalBodyFontFamily.current
    val parts = remember { localeDateParts() }
    // Falls back to "/" when no preferred delimiter is set.
    val separator = remember { preferredDateOrder.delimiter ?: "/" }
    // Keyed on date, so the segments reset from it whenever the caller passes a different date;
    // partial typing is kept until then. Day and month are zero-padded, e.g. 3 becomes "03". A
    // null date leaves all three empty.
    val dayText = remember(date) { mutableStateOf(date?.day?.toString()?.padStart(2, '0') ?: "") }
    val monthText = remember(date) { mutableStateOf(date?.monthNumber?.toString()?.padStart(2, '0') ?: "") }
    val yearText = remember(date) { mutableStateOf(date?.year?.toString() ?: "") }
    val partValue: (DatePart) -> String = { part ->
        when (part) { DatePart.Day -> dayText.value; DatePart.Month -> monthText.value; DatePart.Year -> yearText.value }
    }
    // runCatching absorbs both non-numeric or empty segments and impossible dates such as 30
    // February. A reported date that the caller passes back re-keys the state above, so a typed
    // "3" is redisplayed as "03".
    val onPartChange: (DatePart, String) -> Unit = { part, text ->
        when (part) { DatePart.Day -> dayText.value = text; DatePart.Month -> monthText.value = text; DatePart.Year -> yearText.value = text }
        // Report a date only once all segments form a valid one with a full year
        val parsed = runCatching { LocalDate(yearText.value.toInt(), monthText.value.toInt(), dayText.value.toInt()) }.getOrNull()
        if (parsed != null && yearText.value.length == 4) onDateChange(parsed)
    }
    if (compact) {
        CompactDateRow(label, parts, separator, active, accent, colors, partValue, onPartChange, modifier)
    } else {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label.uppercase(), color = colors.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont, letterSpacing = 0.8.sp, modifier = Modifier.padding(bottom = 6.dp))
        val border = if (active) accent else colors.border
        val borderW = if (active) 2.dp else 1.dp
        Row(Modifier.fillMaxWidth().background(colors.surface, RoundedCornerShape(9.dp)).border(borderW, border, RoundedCornerShape(9.dp)).padding(horizontal = 6.dp, vertical = 7.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // The year segment takes four digits and a wider weight than day and month.
            parts.forEachIndexed { i, part ->
                DateSegment(value = partValue(part), caption = part.caption, maxLength = if (part == DatePart.Year) 4 else 2, accent = accent, colors = colors, onValueChange = { onPartChange(part, it) }, modifier = Modifier.weight(if (part == DatePart.Year) 1.6f else 1f))
                // Separators go only between segments: three parts give two separators.
                if (i < parts.lastIndex) Text(text = separator, color = colors.faint, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont, modifier = Modifier.padding(horizontal = 1.dp))
            }
        }
    }
    }
}
