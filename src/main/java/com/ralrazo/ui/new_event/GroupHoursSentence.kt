/*
 * Turns the new-event form's hour settings into one sentence that covers every shift, and shows it
 * with one phrase in bold. groupHoursReading picks the sentence from the all-day flag and from
 * which of start, end and duration are stated or blank. GroupHoursSentence then finds that
 * sentence's emphasis phrase inside its plain text and styles only that span.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

/**
 * Reads the group's hours block in words, so the effect of leaving any field blank or
 * pinning it is spelled out. It speaks about every shift at once, since the fields here
 * are defaults each shift starts from.
 */
@Composable
fun GroupHoursSentence(state: NewEventFormState) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    val reading = groupHoursReading(state)

    // Index of the emphasis's first occurrence in the plain text. It is -1 when there is no
    // emphasis or the phrase is not found, and then the text renders unstyled.
    val emphasized = reading.emphasis?.let { reading.plain.indexOf(it) } ?: -1
    val annotated = buildAnnotatedString {
        if (emphasized < 0) {
            append(reading.plain)
        } else {
            // Splits the text into prefix, bold phrase and remainder. For example, with the
            // emphasis at index 15 and length 5, the pieces are 0 to 15, 15 to 20, and 20 onward,
            // which rebuild the plain text exactly.
            append(reading.plain.substring(0, emphasized))
            withStyle(
                SpanStyle(color = colors.text, fontWeight = FontWeight.Bold),
            ) { append(reading.emphasis!!) }
            append(reading.plain.substring(emphasized + reading.emphasis!!.length))
        }
    }

    Text(
        text = annotated,
        color = colors.muted,
        fontSize = 12.5.sp,
        fontFamily = bodyFont,
        lineHeight = 18.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surface)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

fun groupHoursReading(state: NewEventFormState): GroupHoursReading {
    // All-day wins before any field state is read, so the hour fields do not affect this reading.
    if (state.allDay) {
        return GroupHoursReading("Every shift lasts all day.")
    }
    val start = state.stateOf(HourField.Start)
    val end = state.stateOf(HourField.End)
    val duration = state.stateOf(HourField.Duration)
    val stated = HourFieldState.Stated
    val blank = HourFieldState.Blank

    // All three strings are formatted up front whichever branch is taken, including for fields
    // that are blank.
    val length = state.duration.toString()
    val from = formatClock(state.startTime)
    val to = formatClock(state.endTime)

    // Only these exact patterns get their own sentence. Any other combination, such as start and
    // end both stated, reads as the full range with that range in bold.
    return when {
        start == blank && end == blank && duration == blank ->
            GroupHoursReading(
                "Each shift sets its own hours. Set just a length and " +
                    "a shift will only need a start.",
            )
        // Length alone: bold it and let each shift pick its start.
        duration == stated && start == blank && end == blank ->
            GroupHoursReading(
                "Every shift is $length. Each shift picks its start and its end follows.",
                length,
            )
        // With only a start pinned, the start time is the bolded phrase.
        start == stated && end == blank && duration == blank ->
            GroupHoursReading("Every shift starts at $from. Each shift picks its end.", from)
        end == stated && start == blank && duration == blank ->
            GroupHoursReading("Every shift ends at $to. Each shift picks its start.", to)
        else ->
            GroupHoursReading(
                "Every shift runs $from to $to, $length. A shift can still change its own.",
                "$from to $to",
            )
    }
}
