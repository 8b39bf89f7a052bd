package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.alarm.template.AlertTemplateRenderer
import com.ralrazo.models.DefaultAlert
import com.ralrazo.models.DefaultAlertScope
import com.ralrazo.ui.screens.buildAlertPreviewContext
import com.ralrazo.ui.screens.toUiState

// Preview composables for default alerts and the helpers that build their text.

@Composable
private fun AlertPreview(alert: DefaultAlert, colors: CalendarColors, inter: FontFamily) {
    val eventAlert = alert.alert
    val allDay = alert.scope == DefaultAlertScope.AllDayEvents
    val words = previewWords(alert)
    val name = if (allDay) "Mum's Birthday" else "Dentist"
    // A negative day offset means the alert rings on an earlier day. A missing time counts as the
    // same day.
    val dayBefore = (eventAlert.time?.daysOffset ?: 0) < 0
    val detail = if (allDay) "Today · All day"
    else if (dayBefore) "Tomorrow · 10:00 – 10:40" else "Today · 10:00 – 10:40"
    val at = clockText(ringsAt(eventAlert))

    val kind = eventAlert.kindLook
    when (kind) {
        AlertKindLook.Notification -> {
            if (dayBefore) PreviewCaption("The day before, at $at", colors, inter)
            else PreviewCaption("At $at", colors, inter)
            NotificationCardPreview(name, words, detail, clock = null, buttons = false, colors = colors, inter = inter)
        }
        AlertKindLook.Countdown -> {
            PreviewCaption("From $at", colors, inter)
            NotificationCardPreview(name, words = "", detail = "Countdown · $detail", clock = "15:00", buttons = false, colors = colors, inter = inter)
        }
        AlertKindLook.Alarm -> {
            PreviewCaption("At $at, full screen", colors, inter)
            // The trim keeps the headline tidy when the words are empty.
            RingingPreview(headline = "$name $words".trim(), eventName = name, at = todayAt(ringsAt(eventAlert)))
            PreviewCaption("Or, while you are using your phone", colors, inter)
            NotificationCardPreview(name, words, "Alarm · $detail", clock = null, buttons = true, colors = colors, inter = inter)
        }
    }
}

private fun previewWords(alert: DefaultAlert): String {
    val title = alert.alert.title
    if (title.isBlank()) return ""
    // Must match the sample name in AlertPreview, or the prefix removal below finds nothing to
    // strip.
    val name = if (alert.scope == DefaultAlertScope.AllDayEvents) "Mum's Birthday" else "Dentist"
    // Only titles containing '%' go through the template renderer; others are shown as written.
    val rendered = if (!title.contains('%')) title else {
        val state = toUiState(alert).copy(name = name)
        AlertTemplateRenderer.render(title, buildAlertPreviewContext(state))
    }
    // The card already shows the event name, so a leading copy is dropped along with separators,
    // e.g. "Dentist: in 10 minutes" becomes "in 10 minutes".
    return rendered.trim().removePrefix(name).trimStart(' ', ':', ',', '-')
}

@Composable
private fun PreviewCaption(text: String, colors: CalendarColors, inter: FontFamily) {
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(start = 2.dp, top = 4.dp),
        color = colors.muted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = inter,
        letterSpacing = 1.2.sp,
    )
}
