package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.alarm.template.AlertTemplateRenderer
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventAlert
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.buildAlertPreviewContext
import com.ralrazo.ui.screens.toUiState
import kotlinx.datetime.LocalTime

// Draws "HH:MM" with the colon in a narrow, slightly raised box so the digits sit close together.
@Composable
private fun TightColonTime(headline: String, font: FontFamily, color: Color) {
    val hours = headline.substringBefore(':', missingDelimiterValue = headline)
    // Only the first colon splits, so "12:30:45" gives hours "12" and minutes "30:45"; with no
    // colon, the whole headline becomes hours and minutes stays empty.
    val minutes = headline.substringAfter(':', missingDelimiterValue = "")
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = hours,
            color = color,
            fontSize = 23.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = font,
            letterSpacing = 0.3.sp,
            lineHeight = 23.sp,
        )
        // A trailing colon such as "9:" also leaves minutes empty, so the colon itself is dropped
        // and only "9" shows.
        if (minutes.isNotEmpty()) {
            // The fixed 13.dp width narrows the colon's slot, and the offset lifts it 2.dp above
            // the bottom-aligned digits.
            Box(
                modifier = Modifier.width(13.dp).offset(y = (-2).dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = ":",
                    color = color,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = font,
                )
            }
            Text(
                text = minutes,
                color = color,
                fontSize = 23.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = font,
                letterSpacing = 0.3.sp,
                lineHeight = 23.sp,
            )
        }
    }
}

// Fills the placeholders in the alert title; null when there is no event name or no placeholder.
private fun renderedAlertText(
    alert: EventAlert,
    eventTitle: String,
    eventTime: LocalTime,
    eventDuration: Duration,
): String? {
    // A whitespace-only event title counts as no name and skips rendering.
    if (eventTitle.isBlank() || !alert.title.contains('%')) return null
    // Seeds the preview from the default existingAlarms of a fresh AddAlertUiState, not from any
    // alarms already being edited.
    val seeded = toUiState(
        alert, eventTitle, AddAlertUiState(title = "").existingAlarms,
        eventDuration, eventTime,
    )
    return AlertTemplateRenderer.render(
        alert.title, buildAlertPreviewContext(seeded),
    )
}
