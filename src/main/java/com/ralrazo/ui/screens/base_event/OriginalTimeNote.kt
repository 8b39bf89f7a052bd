package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.ui.new_event.formatClock

/**
 * Italic, muted, centred one-line note showing the anchor's original
 * time and zone.
 *
 * Format: `Originally 18:00 Z` when the user's zone reads the same
 * as the said zone, or `Originally 18:00 Z (Europe/Moscow)` when
 * they differ.
 */
@Composable
fun OriginalTimeNote(
    original: DateTimeAnchor,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val text = original.describe()
    // fillMaxWidth gives the text the full row, so TextAlign.Center centres it across the width.
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = colors.muted,
        fontSize = 12.5.sp,
        fontStyle = FontStyle.Italic,
        fontFamily = bodyFont,
        textAlign = TextAlign.Center,
        lineHeight = 18.sp,
    )
}

/**
 * Builds the `Originally <time> <zone>` string from the source
 * anchor. When the anchor's input zone matches the user zone, the
 * zone disambiguator is elided: the visible text reads
 * `Originally 18:00 Z` instead of `Originally 18:00 Z (Z)`.
 */
fun DateTimeAnchor.describe(): String {
    // Falls back to the user's time when no input time was recorded.
    val clock = formatClock(inputTime ?: userTime)
    // With no said zone, the user's zone stands in, so the comparison below matches and no suffix
    // appears.
    val zone = inputTimeZoneSaid ?: userZoneName
    val sameLabel = userZoneName == zone
    // The labels are compared as exact strings. For example, said "Z" and user "Europe/Moscow"
    // give "Originally 18:00 Z (Europe/Moscow)".
    val suffix = if (sameLabel) "" else " ($userZoneName)"
    return "Originally $clock $zone$suffix"
}
