package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventSeries
import kotlinx.datetime.LocalTime

// Pieces of the read-only pages for a partner's items: whose item it is over its name, and its
// times. Also the plain word for an item's kind.

/** The kind of item in lower case, as it reads inside a sentence: "event", "time period". */
fun eventKindLabel(kind: CalendarItemKind): String = when (kind) {
    CalendarItemKind.Event -> "event"
    CalendarItemKind.Reminder -> "reminder"
    CalendarItemKind.Deadline -> "deadline"
    CalendarItemKind.TimePeriod -> "time period"
}

/**
 * A partner's item heading: "[ownerName]'s" small and muted over the item's [name], with a dot in
 * the item's [accent] colour, and an optional [subtitle] beneath.
 */
@Composable
fun PartnerHeading(ownerName: String, name: String, accent: Color, subtitle: String? = null) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Text("$ownerName's", color = colors.muted, fontSize = 12.sp, fontFamily = font)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(accent))
            Text(
                name,
                color = colors.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = LocalHeaderFontFamily.current,
            )
        }
        if (subtitle != null) {
            Text(subtitle, color = colors.muted, fontSize = 13.sp, fontFamily = font, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * A partner item's times: "09:00 – 17:00", with its length when [showDuration]; "All day" for an
 * item that takes whole days.
 */
@Composable
fun PartnerTimes(series: EventSeries, showDuration: Boolean = false) {
    val colors = LocalCalendarColors.current
    Text(partnerTimesText(series, showDuration), color = colors.text, fontSize = 14.sp, fontFamily = LocalBodyFontFamily.current)
}

/** The text [PartnerTimes] shows. */
internal fun partnerTimesText(series: EventSeries, showDuration: Boolean): String {
    if (series.allDay) return "All day"
    val span = "${hourMinute(series.startAnchor.userTime)} – ${hourMinute(series.endAnchor.userTime)}"
    return if (showDuration) "$span · ${series.duration}" else span
}

private fun hourMinute(time: LocalTime): String =
    "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
