package com.ralrazo.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.models.AlertAction

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.delay

import org.jetbrains.compose.ui.tooling.preview.Preview

/** Full-screen ringing alarm: live clock, bell with wave rings, a headline ([alarmName], or [eventTitle] when blank), a details line, Snooze and slide-to-dismiss. */
@Composable
fun AlarmRingingScreen(
    eventTitle: String,
    alarmName: String,
    onStop: () -> Unit,
    onSnooze: () -> Unit,
    category: String? = null,
    startTimeLabel: String? = null,
    action: AlertAction? = null,
    /** App/category icon shown in the alarm card, or null when none is available. */
    appIcon: ImageBitmap? = null,
    onAction: (() -> Unit)? = {},
    modifier: Modifier = Modifier,
    /**
     * Fraction of the window width used to size the bell, clamped to 0.1–0.6.
     */
    bellSizeFraction: Float = 0.30f,
    /**
     * When non-null, the clock shows this fixed instant instead of ticking every second.
     */
    shownAt: Instant? = null,
    /** An overdue ring, or null when the alarm fired on time. Affects the bell and wave sizes
     *  and adds the late-ring lines in [RingingCentreContent]. */
    late: LateRing? = null,
) {
    val colors = LocalCalendarColors.current
    // The live clock: tick ONLY when no fixed instant is injected. When [shownAt] is set, render
    // that exact value once instead of overwriting it a tick later.
    var now by remember { mutableStateOf(shownAt ?: Clock.System.now()) }

    // Keyed on shownAt, so the loop condition never changes within one run. When an instant is
    // injected the loop never starts, and a ticking loop ends only when the key changes or the
    // screen leaves composition, with cancellation landing at delay.
    LaunchedEffect(shownAt) {
        while (shownAt == null) {
            now = Clock.System.now()
            delay(1000L)
        }
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize().background(colors.bg),
    ) {
        // Keeps out-of-range callers usable. On a 360dp-wide window the default 0.30 gives 108dp,
        // and 0.9 is clamped to 0.6, giving 216dp.
        val safeBellFraction = bellSizeFraction.coerceIn(0.1f, 0.6f)
        val bellFromWindow = maxWidth * safeBellFraction
        // Wave rings start from three quarters of the window width, which is 270dp on a 360dp
        // window.
        val waveFromWindow = maxWidth * 0.75f
        RingingAmbientGlow()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .navigationBarsPadding()
                .padding(horizontal = 28.dp)
                .padding(top = 22.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RingingClock(now)

            // The weight gives the bell area all height left after the clock and the bottom
            // controls, keeping Snooze and the slider pinned low.
            BoxWithConstraints(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // Here maxHeight is that leftover slot height, not the window height, while the
                // width-based sizes come from the outer scope.
                val bellDiameter = ringingBellDiameter(bellFromWindow, maxHeight, late != null)
                val waveDiameter = ringingWaveDiameter(waveFromWindow, maxHeight, late != null)
                RingingCentreContent(
                    ringing = true,
                    kind = "Alarm",
                    title = alarmName.ifBlank { eventTitle },
                    chipLabel = category,
                    chipColour = AlarmChipColour,
                    detail = alarmDetailLine(eventTitle, alarmName, startTimeLabel),
                    bellDiameter = bellDiameter,
                    maxWaveDiameter = waveDiameter,
                    action = action,
                    appIcon = appIcon,
                    onAction = onAction ?: {},
                    lateLines = lateRingLines(late, now),
                )
            }

            OutlinePillButton(label = "Snooze \u00B7 10 min", onClick = onSnooze)

            Spacer(Modifier.height(16.dp))

            SlideToConfirm(
                label = "Slide to dismiss",
                resetKey = 0,
                confirmActionLabel = "Dismiss Alarm",
                onConfirm = onStop,
            )

            Spacer(Modifier.height(16.dp))

            RingingBrandMark()
        }
    }
}

/** Calm supporting line under the headline: the event title and start time, joined by a dot. */
private fun alarmDetailLine(
    eventTitle: String,
    alarmName: String,
    startTimeLabel: String?,
): String? {
    // When the headline IS the event title (no alarm name), omit it here so it isn't repeated.
    val headlineIsEvent = alarmName.isBlank()
    // With "Pottery Class", "Default Alarm" and "10:00" this gives "Pottery Class · 10:00". With a
    // blank alarm name and "7:00 AM" it gives just "7:00 AM". With nothing left the joined string
    // is empty and the result is null.
    return listOfNotNull(
        eventTitle.takeIf { it.isNotBlank() && !headlineIsEvent },
        startTimeLabel?.takeIf { it.isNotBlank() },
    ).joinToString(" \u00B7 ").takeIf { it.isNotBlank() }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun AlarmRingingScreen_Preview() {
    // The screen reads LocalCalendarColors at the top, so previews must provide a palette.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        AlarmRingingScreen(
            eventTitle = "Morning Yoga",
            alarmName = "",
            onStop = {},
            onSnooze = {},
            category = "Fitness",
            startTimeLabel = "7:00 AM",
        )
    }
}

/**
 * Late-ring preview: a ring missed nine minutes before [shownAt]. [shownAt] is fixed so the
 * clock and [lateRingLines] stay stable.
 */
@Preview(widthDp = 360, heightDp = 640, showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun AlarmRingingScreen_Late_Preview() {
    // Fixing the instant stops the clock ticking, so the late lines are computed against a
    // constant now.
    val shownAt = Instant.fromEpochMilliseconds(1_795_000_000_000)
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // 9 * 60 * 1000 = 540,000 ms before shownAt.
        AlarmRingingScreen(
            eventTitle = "Pottery Class",
            alarmName = "Default Alarm",
            onStop = {},
            onSnooze = {},
            category = "Fitness",
            startTimeLabel = "10:00",
            shownAt = shownAt,
            late = LateRing(dueAtMillis = shownAt.toEpochMilliseconds() - 9 * 60 * 1000L),
        )
    }
}
