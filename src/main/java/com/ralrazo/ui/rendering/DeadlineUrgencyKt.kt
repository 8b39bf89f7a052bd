/*
 * Classifies reminder deadlines against the current wall-clock time and turns the result into
 * visual effects. rememberMinuteTick produces a local date-time refreshed near each minute
 * boundary; LocalMinuteTick carries the same type, and deadlineUrgencyOf takes it as now.
 * deadlineUrgencyOf yields None, DueSoon or Overdue. DueSoon drives an endless alpha pulse that
 * urgencyPulse applies, while overdue items can be painted with a hatched brush or a faint
 * danger-coloured wash.
 */
package com.ralrazo.ui.rendering

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.lerp
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

/**
 * Fixed fallback read from LocalMinuteTick when no enclosing provider supplies a value; it never
 * advances.
 */
private val StillClock: LocalDateTime =
    LocalDate(2026, 1, 1).atTime(LocalTime(12, 0))

val LocalMinuteTick = compositionLocalOf<LocalDateTime> { StillClock }

/**
 * Window, in hours before the due time, in which a reminder counts as DueSoon.
 */
private const val DueSoonHours = 24

@Composable
fun rememberMinuteTick(): State<LocalDateTime> = produceState(
    initialValue = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()),
) {
    while (true) {
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        // Example: read at second 45, the delay below is (60 - 45) * 1000 = 15000 ms, so the next
        // read lands near the start of the following minute.
        value = now
        // Sleep out the rest of this minute, no drift accumulates across ticks.
        delay(((60 - now.second) * 1000L).coerceAtLeast(1000L))
    }
}

/**
 * Gives None to items that don't count down or are completed, Overdue once the due moment is at or
 * before now, and DueSoon when it is at most 24 hours away; seconds are ignored in the minute
 * difference.
 */
fun deadlineUrgencyOf(
    countsDown: Boolean,
    isCompleted: Boolean,
    occurrence: LocalDate,
    time: LocalTime,
    now: LocalDateTime,
): DeadlineUrgency {
    if (!countsDown || isCompleted) return DeadlineUrgency.None
    val due = occurrence.atTime(time)
    if (due <= now) return DeadlineUrgency.Overdue
    // Minutes come from whole calendar days plus time of day; for example, due tomorrow 09:00 with
    // now today 10:00 gives 1 * 1440 + 540 - 600 = 1380, which is within 1440, so the result is
    // DueSoon.
    val dayDiff = due.date.toEpochDays() - now.date.toEpochDays()
    val totalDiffMinutes = dayDiff * 24 * 60 +
        (due.hour * 60 + due.minute) -
        (now.hour * 60 + now.minute)
    return if (totalDiffMinutes <= DueSoonHours * 60) DeadlineUrgency.DueSoon
    else DeadlineUrgency.None
}

/** Slow alpha breathing for due-soon reminders; steady (1f) for any other urgency. */
@Composable
fun rememberUrgencyPulse(urgency: DeadlineUrgency): Float {
    // Returns before the transition is created, so only due-soon items run an animation.
    if (urgency != DeadlineUrgency.DueSoon) return 1f
    val transition = rememberInfiniteTransition(label = "deadline_pulse")
    // Alpha ramps linearly from 1 to 0.45 over 2.5 s and then back, a 5 s cycle.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.45f,
        animationSpec = infiniteRepeatable(
            animation = tween(2500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "deadline_pulse_alpha",
    )
    return alpha
}

/**
 * A pulse of 1 or more adds no alpha layer and returns the modifier unchanged.
 */
fun Modifier.urgencyPulse(pulse: Float): Modifier =
    if (pulse >= 1f) this else this.alpha(pulse)

/** Hatched diagonal stripes with hard stops, repeating every 12px. */
fun overdueHatch(base: Color): Brush {
    // The stripe colour is base blended 28% toward black; the 0.49 and 0.50 stops give a sharp
    // edge between the two halves of each diagonal tile.
    val stripe = lerp(base, Color.Black, 0.28f)
    return Brush.linearGradient(
        0f to base, 0.49f to base,
        0.50f to stripe, 0.99f to stripe,
        start = Offset.Zero, end = Offset(12f, 12f),
        tileMode = TileMode.Repeated,
    )
}

/**
 * The danger colour at 13% alpha keeps its hue for a faint background tint.
 */
fun overdueDayWash(danger: Color): Color = danger.copy(alpha = 0.13f)
