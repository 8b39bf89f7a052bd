/*
 * Renders two rounded, bordered cards for an event screen: one shows a labelled time with an
 * optional smaller period suffix, a signed day-offset badge, a top-end corner mark and an optional
 * strip for a second clock, and the other shows a labelled duration. Both cards take their colours
 * and fonts from composition locals. A double tap anywhere on either card calls the caller's
 * onDoubleTap. Each gesture detector is keyed on the displayed value, so it restarts whenever that
 * value changes.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.data_classes.Duration
import com.ralrazo.ui.LocalTimePickerClock
import com.ralrazo.ui.components.HomeClockMark
import com.ralrazo.ui.components.OtherClockStrip
import com.ralrazo.ui.new_event.OtherClock

/**
 * Draws the time card; when otherClock is non-null it also shows a home-clock mark in the corner
 * and appends a divider plus an OtherClockStrip below the main content.
 */
@Composable
fun TimeBox(
    label: String,
    time: String,
    dayOffset: Int = 0,
    modifier: Modifier = Modifier,
    onDoubleTap: () -> Unit,
    periodSuffix: String? = null,
    cornerTag: String? = null,
    otherClock: OtherClock? = null,
    reserveDayLine: Boolean = false,
) {
    // Theme colours used across the card (surface, border, muted, text, accent, divider) come from
    // this one local.
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current

    // The clip comes before background and border so that content, including the optional strip,
    // is cut to the same 12dp corners as the outline.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface, RoundedCornerShape(12.dp))
            .border(1.dp, c.border, RoundedCornerShape(12.dp))
            .pointerInput(time) { detectTapGestures(onDoubleTap = { onDoubleTap() }) }
    ) {
        // A Box is used so the corner mark or tag can be aligned to TopEnd on top of the text
        // column without shifting it.
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = label,
                    color = c.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = body,
                    letterSpacing = 0.5.sp,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // The period suffix, when given, is drawn smaller than the time
                    val timeText = if (periodSuffix == null) buildAnnotatedString {
                        append(time)
                    } else buildAnnotatedString {
                        // Example: time "9:30" with suffix "PM" renders as "9:30PM", with PM at
                        // 18sp beside the 24sp time; no space is inserted between them.
                        append(time); withStyle(SpanStyle(fontSize = 18.sp)) { append(periodSuffix) }
                    }

                    Text(
                        text = timeText,
                        color = c.text,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = body,
                    )

                    // No badge is shown for a zero offset. Example: -2 gives "-2 days", and 1
                    // gives "+1 day".
                    if (dayOffset != 0) {
                        val absDays = Math.abs(dayOffset)
                        val dayLabel = if (absDays == 1) "day" else "days"
                        val sign = if (dayOffset > 0) "+" else "-"
                        Text(
                            text = "${sign}${absDays} $dayLabel",
                            modifier = Modifier.padding(bottom = 3.dp),
                            color = c.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = body,
                        )
                    }
                }
            }

            // Icon Corner
            if (otherClock != null) {
                // The home-clock mark takes precedence, so cornerTag is not shown at all when
                // otherClock is set.
                HomeClockMark(Modifier.align(Alignment.TopEnd))
            } else if (cornerTag != null) {
                // Unlike the other texts, the tag uses a fixed black at 60% alpha and the
                // monospace font rather than a theme colour.
                Text(
                    text = cornerTag,
                    modifier = Modifier.align(Alignment.TopEnd),
                    color = Color.Black.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    fontFamily = LocalMonoFontFamily.current,
                    letterSpacing = 0.5.sp
                )
            }
        }

        // The divider and strip sit outside the padded Box, so they span the card's full width;
        // the 12- or 24-hour format follows the time picker's clock setting.
        if (otherClock != null) {
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.divider))
            OtherClockStrip(
                clock = otherClock,
                uses12Hour = LocalTimePickerClock.current.uses12Hour,
                reserveDayLine = reserveDayLine,
            )
        }
    }
}

/**
 * Draws a single-row card with a fixed label on the left and the formatted duration on the right.
 */
@Composable
fun DurationBox(
    duration: Duration,
    modifier: Modifier = Modifier,
    onDoubleTap: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    // Padding is applied after the background, border and pointerInput, so the padded area is
    // still inside the outline and still responds to double taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(c.surface, RoundedCornerShape(12.dp))
            .border(1.dp, c.border, RoundedCornerShape(12.dp))
            .pointerInput(duration) { detectTapGestures(onDoubleTap = { onDoubleTap() }) }
            .padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "DURATION",
            color = c.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = body,
            letterSpacing = 0.5.sp,
        )
        // The right-hand text is whatever the duration's toDisplayString returns, drawn at 17sp.
        Text(
            text = duration.toDisplayString(),
            color = c.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = body,
        )
    }
}
