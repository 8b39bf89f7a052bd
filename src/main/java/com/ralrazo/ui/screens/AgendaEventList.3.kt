package com.ralrazo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.a11y.a11yHeading
import kotlinx.datetime.LocalDate

/**
 * Empty state: a centered italic hint that fades in with a 6.dp rise.
 */
@Composable
private fun EmptyState(
    colors: CalendarColors,
    dayMode: Boolean,
) {
    val inter = LocalBodyFontFamily.current
    val text =
        if (dayMode) {
            "Double-tap this day to add an event."
        } else {
            "Double-tap a day to add an event."
        }

    // Fade in with a 6.dp rise when the empty state enters the composition.
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, so the fade runs once each time the empty state enters the composition, not
    // on recomposition. Leaving and re-entering creates a new Animatable and replays it from 0.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(durationMillis = 900))
    }
    // Reading the value here recomposes on every animation frame. A fraction of 0.5 gives alpha
    // 0.5 and a 3.dp downward offset, and 1 leaves the text fully opaque at its resting place.
    val fraction = progress.value

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = colors.muted,
            fontSize = 14.sp,
            fontStyle = FontStyle.Italic,
            fontFamily = inter,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .alpha(fraction)
                .offset(y = ((1f - fraction) * 6).dp),
        )
    }
}

// Month header shown above each group of agenda events.
@Composable
private fun MonthBand(
    date: LocalDate,
    count: Int,
    colors: CalendarColors,
) {
    val inter = LocalBodyFontFamily.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bg),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp, bottom = 8.dp)
                .helpTopic("events.month"),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Kotlin's uppercase() is locale-invariant, so the label does not change with the
            // device locale.
            val label = "${monthName(date)} ${date.year}".uppercase()
            // The weight lets the label take all leftover width, which pushes the count to the
            // right edge.
            Text(
                label,
                color = colors.muted,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                fontFamily = inter,
                letterSpacing = 1.8.sp,
                modifier =
                    Modifier
                        .weight(1f)
                        .a11yHeading(),
            )
            // Only a count of exactly 1 is singular, so 0 shows "0 items".
            val countLabel = if (count == 1) "1 item" else "$count items"
            Text(
                countLabel,
                color = colors.faint,
                fontSize = 11.sp,
                fontFamily = inter,
            )
        }
        HorizontalDivider(
            color = colors.divider,
            thickness = 1.dp,
        )
    }
}
