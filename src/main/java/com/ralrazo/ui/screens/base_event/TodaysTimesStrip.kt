/*
 * Renders a labelled strip of tappable time chips for one day's event occurrences, highlighting
 * the occurrence currently shown and marking completed ones. TodaysTimesStrip compares the shown
 * RuleOutput's date with the current date in the system time zone to choose its wording. It then
 * lays out one TimeChip per instance in a wrapping FlowRow, with a count line beneath. Each chip
 * hands its own instance to onOpen when tapped, while TimeChip only derives its colours and
 * decorations from its two flags.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.check

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.new_event.formatClock
import com.example.cal.RuleOutput

import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Row of the shown day's occurrences; rendered only when at least two exist.
 */
@Composable
fun TodaysTimesStrip(
    times: List<EventInstance>,
    shown: RuleOutput,
    onOpen: (EventInstance) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With zero or one occurrence nothing is emitted, not even the heading, so the strip takes no
    // space.
    if (times.size < 2) return
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The date is read again on each recomposition from the device's time zone; when the shown
    // date differs, the heading and footer use the "this day" / "that day" wording.
    val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    val isToday = shown.date == today
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PointInTimeCapsLabel(
            if (isToday) "TODAY'S TIMES" else "THIS DAY'S TIMES",
            colors,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            times.forEach { inst ->
                val label = formatClock(inst.time)
                // A chip counts as shown only when the instance key's at value equals the whole
                // shown RuleOutput, not just its date, so two occurrences on the same date are
                // told apart.
                val isShown = inst.key.at == shown
                val isDone = inst.isCompleted
                // The callback is remembered per onOpen and instance, so each chip keeps the same
                // lambda across recompositions while still capturing its own instance.
                val onClick = remember(onOpen, inst) { { onOpen(inst) } }
                TimeChip(
                    label = label,
                    isShown = isShown,
                    isDone = isDone,
                    onClick = onClick,
                )
            }
        }
        // The count covers every instance passed in: three occurrences on the current date read "3
        // today. Tap one to open it."
        Text(
            text = "${times.size} ${if (isToday) "today" else "that day"}. Tap one to open it.",
            color = colors.muted,
            fontSize = 11.5.sp,
            fontFamily = bodyFont,
        )
    }
}

@Composable
private fun TimeChip(
    label: String,
    isShown: Boolean,
    isDone: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // A corner radius larger than half the chip's height gives a fully rounded pill.
    val shape = RoundedCornerShape(99.dp)
    // Shown takes precedence over done: a completed chip that is also shown gets the accent ink,
    // and the strikethrough below is left off for it.
    val ink = when {
        isShown -> colors.accent
        isDone -> colors.muted
        else -> colors.text
    }
    Row(
        modifier = Modifier
            .clip(shape)
            .background(if (isShown) colors.surface else colors.surface2)
            .border(1.5.dp, if (isShown) colors.accent else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check icon shares the text's ink, so it turns accent-coloured when the completed
        // chip is the shown one.
        if (isDone) {
            Icon(
                painter = painterResource(Res.drawable.check),
                contentDescription = "Done",
                modifier = Modifier.size(13.dp),
                tint = ink,
            )
        }
        Text(
            text = label,
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
            textDecoration = if (isDone && !isShown) TextDecoration.LineThrough else null,
        )
    }
}
