package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.rendering.completedReminderDecoration
import com.ralrazo.ui.rendering.completedReminderFade
import com.ralrazo.ui.screens.calendar_view.week_view.ReminderLine

private val DAY_HOUR_HEIGHT = 60.dp        // height of one hour row on the day grid

/**
 * Fixed height, so a marker never grows with duration the way a timed block does.
 */
private val DAY_REMINDER_MARKER_HEIGHT = 20.dp

/**
 * A reminder rendered as a single-line marker in the day
 * view — *not* a timed block. Draws a coloured vertical line
 * followed by the title and the HH:mm time. Honors
 * completed reminders (strikethrough + fade).
 */
@Composable
private fun DayReminderMarker(
    instance: EventInstance,
    colLeft: Dp,
    colWidth: Dp,
    dayYOffset: Dp,
    timeline: ClockTimeline,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    onClick: (EventInstance) -> Unit,
) {
    val minuteOfDay = instance.time.hour * 60 + instance.time.minute
    // Only minutes within a single day (0 to 1439) can be placed on the grid; anything else is
    // skipped and draws nothing.
    if (minuteOfDay !in 0 until 1440) return
    // Minutes go through the timeline before scaling, at 60.dp per hour. If startOf yields 570,
    // the marker's top sits 570.dp below dayYOffset.
    val top = dayYOffset + DAY_HOUR_HEIGHT * timeline.startOf(minuteOfDay) / 60f
    val color = resolveEventColor(instance.event, theme)
    val c = LocalCalendarColors.current
    // Zero-padded so that 9:05 reads "09:05".
    val timeLabel = "${instance.time.hour.toString().padStart(2, '0')}:${instance.time.minute.toString().padStart(2, '0')}"
    // The row is inset 6.dp on each side of the column, hence the width of colWidth minus 12.dp.
    Row(
        modifier = Modifier
            .offset(x = colLeft + 6.dp, y = top)
            .width(colWidth - 12.dp)
            .height(DAY_REMINDER_MARKER_HEIGHT)
            .helpTopic("day.reminder")
            .clickable { onClick(instance) }
            .completedReminderFade(instance.isStruck),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReminderLine(color = color, theme = theme, modifier = Modifier.fillMaxHeight())
        // Title in default text colour, struck if completed.
        Text(
            text = composedEventName(instance.title, instance.qualifier, c.text),
            modifier = Modifier.weight(1f),
            color = c.text,
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
            textDecoration = completedReminderDecoration(instance.isStruck),
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
        )
        // This label has no weight, so it keeps its full width while a long title ellipsizes.
        Text(
            text = timeLabel,
            color = c.muted,
            fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
        )
    }
}
