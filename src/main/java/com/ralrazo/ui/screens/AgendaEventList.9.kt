package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.ui.rendering.completedReminderDecoration

// Chip showing how many times an event occurs in the day, and how many are done.
@Composable
private fun TimesCountChip(item: DayAgendaItem.Times, colour: Color) {
    // With 3 instances and 1 completed the chip reads "×3 · 1 done". With none completed the
    // suffix is dropped and it reads "×3".
    val done = item.instances.count { it.isCompleted() }
    val total = item.instances.size
    Text(
        "×$total" + (if (done > 0) " · $done done" else ""),
        modifier = Modifier
            .helpTopic("list.count")
            .clip(RoundedCornerShape(6.dp))
            .background(colour.copy(alpha = 0.16f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = colour,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        maxLines = 1,
    )
}

private fun timesLine(
    dslRule: String?,
    item: DayAgendaItem.Times,
    next: EventInstance,
    anyLeft: Boolean,
    ink: Color,
): AnnotatedString = buildAnnotatedString {
    // Within-day cadence prefix, when the rule has one.
    withinDayCadence(dslRule)?.let { append("$it · ") }
    // While any occurrence remains, the next one's time is shown in bold ink. Once none remain,
    // the whole first–last span is shown instead.
    if (anyLeft) {
        append("next ")
        withStyle(SpanStyle(color = ink, fontWeight = FontWeight.Bold)) {
            append(formatClock(next.time))
        }
    } else {
        // first() and last() throw if instances is empty. The span only reads correctly when
        // instances are in time order.
        append(formatClock(item.instances.first().time) + "–" + formatClock(item.instances.last().time))
    }
}

@Composable
private fun TimeChip(
    instance: EventInstance,
    isNext: Boolean,
    isPast: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // A 99.dp corner radius is more than half the chip's height, so the chip is drawn as a pill.
    val shape = RoundedCornerShape(99.dp)
    // The next chip gets an accent ring; past or completed ones fade to faint.
    Text(
        formatClock(instance.time),
        modifier = Modifier
            .helpTopic("list.time-chip")
            .clip(shape)
            .background(if (isNext) colors.surface else colors.surface2)
            .border(1.5.dp, if (isNext) colors.accent else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        color =
            when {
                // isNext is checked first, so the next chip keeps the accent colour even when it
                // is completed or past.
                isNext -> colors.accent
                instance.isCompleted() || isPast -> colors.faint
                else -> colors.text
            },
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LocalBodyFontFamily.current,
        textDecoration = completedReminderDecoration(instance.isCompleted()),
    )
}
