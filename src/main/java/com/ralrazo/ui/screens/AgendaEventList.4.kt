package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.help.annotationPart
import com.ralrazo.help.helpTopic
import com.ralrazo.helper_extensions.capitalizeFirstLetter
import kotlinx.datetime.LocalDate

/**
 * Date gutter for one agenda date: the day number, the weekday name and a relative day label.
 */
@Composable
private fun DateGutter(date: LocalDate, today: LocalDate, colors: CalendarColors, narrow: Boolean = false) {
    // Read once and shared by the two smaller labels.
    val inter = LocalBodyFontFamily.current
    // Narrow mode shrinks the gutter from 112 to 64 dp and steps each font down.
    Column(
        modifier = Modifier.width(if (narrow) 64.dp else 112.dp).helpTopic("events.date")
            .annotationPart("gutter", date),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only today's day number takes the accent color. Line height equals font size (24/24 or
        // 28/28) so the number has no extra leading above the weekday.
        Text(
            date.day.toString(),
            fontSize = if (narrow) 24.sp else 28.sp, fontWeight = FontWeight.Bold,
            color = if (date == today) colors.accent else colors.text,
            fontFamily = LocalHeaderFontFamily.current,
            lineHeight = if (narrow) 24.sp else 28.sp
        )
        // dayOfWeek.name is the enum constant name, so this label is English and does not follow
        // the device locale.
        Text(
            date.dayOfWeek.name.capitalizeFirstLetter(), fontSize = if (narrow) 10.sp else 11.sp, fontWeight = FontWeight.Bold,
            color = colors.muted, fontFamily = inter,
            modifier = Modifier.padding(top = 2.dp),
            textAlign = TextAlign.Center,
            lineHeight = if (narrow) 13.sp else 14.sp
        )
        Text(
            relativeDay(today, date), fontSize = if (narrow) 10.sp else 11.sp, fontWeight = FontWeight.Bold,
            color = colors.accent, fontFamily = inter,
            textAlign = TextAlign.Center,
            lineHeight = if (narrow) 13.sp else 14.sp
        )
    }
}
