/*
 * Draws a compact strip for another clock: its time and place in one row, and optionally a second
 * line with the signed day difference. Colors and font come from the composition locals
 * `LocalCalendarColors` and `LocalBodyFontFamily`. `HomeClockMark` is a separate small home icon
 * labelled "Your time" for screen readers.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.new_event.OtherClock
import com.ralrazo.ui.new_event.formatClockDigits
import com.ralrazo.ui.new_event.periodSuffixOrNull

/** Compact strip showing another clock's time and place. */
@Composable
fun OtherClockStrip(
    clock: OtherClock,
    uses12Hour: Boolean,
    /** Adds a line below the time showing the day difference. */
    reserveDayLine: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // The bottom padding drops from 7 dp to 6 dp when the day line is shown.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface2)
            .padding(start = 12.dp, top = 7.dp, end = 12.dp, bottom = if (reserveDayLine) 6.dp else 7.dp)
            .testTag("OtherClockStrip"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.Place,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colors.muted,
            )
            Spacer(Modifier.width(5.dp))
            // The time is the formatted digits, then a space and the period suffix at a smaller 11
            // sp, but only when `periodSuffixOrNull` returns non-null. `softWrap = false` with
            // `maxLines = 1` keeps the time on a single line.
            Text(
                buildAnnotatedString {
                    append(clock.time.formatClockDigits(uses12Hour))
                    val s = clock.time.periodSuffixOrNull(uses12Hour)
                    if (s != null) {
                        withStyle(androidx.compose.ui.text.SpanStyle(fontSize = 11.sp)) {
                            append(" $s")
                        }
                    }
                },
                color = colors.text,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = font,
                softWrap = false,
                maxLines = 1,
            )
            // The weighted spacer takes all leftover width, pushing the place name to the end of
            // the row. When space runs short, the place name is the part that gets cut off with an
            // ellipsis.
            Spacer(Modifier.weight(1f).width(6.dp))
            Text(
                text = clock.place,
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = font,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
        if (reserveDayLine) {
            // The sign and plural come from `dayDifference`: -2 gives "−2 Days", -1 gives "−1
            // Day", 1 gives "+1 Day", 3 gives "+3 Days". Zero gives an empty string. Negative
            // values use the "−" character in the template, not the ASCII hyphen, and show the
            // magnitude after it.
            val line = when {
                clock.dayDifference < 0 -> "−${-clock.dayDifference} Day${if (clock.dayDifference < -1) "s" else ""}"
                clock.dayDifference > 0 -> "+${clock.dayDifference} Day${if (clock.dayDifference > 1) "s" else ""}"
                else -> ""
            }
            // This text is shown even when empty, and its fixed 15 dp height keeps the strip the
            // same height for any day difference. The 17 dp start padding equals the 12 dp icon
            // plus the 5 dp spacer, so the text lines up under the time.
            Text(
                text = line,
                color = colors.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = font,
                modifier = Modifier
                    .padding(start = 17.dp)
                    .height(15.dp),
            )
        }
    }
}

/**
 * Places a 14 dp outlined home icon at the top start of a box whose size comes from the caller's
 * modifier.
 */
@Composable
fun HomeClockMark(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val colors = LocalCalendarColors.current
        Icon(
            Icons.Outlined.Home,
            contentDescription = "Your time",
            modifier = Modifier
                .size(14.dp)
                .testTag("HomeClockMark"),
            tint = colors.muted,
        )
    }
}
