package com.ralrazo.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.LocalHelpMode
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.countsDown
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.models.time
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.calendar.clockChangeOn
import com.ralrazo.ui.components.spanCardLabel
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.ui.rendering.DeadlineUrgency
import com.ralrazo.ui.screens.base_event.countdownTo
import com.ralrazo.ui.screens.base_event.shortLabel
import com.ralrazo.ui.screens.base_event.spokenLabel

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

private val CompactMetaLineHeight = TextUnit.Unspecified

/**
 * The due-in label for an item that counts down and is neither completed nor
 * overdue. Null otherwise.
 */
private fun dueInLabel(
    instance: EventInstance,
    urgency: DeadlineUrgency,
    now: LocalDateTime,
): DueIn? =
    if (!instance.event.kind.countsDown || instance.isCompleted) {
        null
    } else if (urgency == DeadlineUrgency.Overdue) {
        // Overdue items get no due-in text; cardParts marks them "overdue" instead.
        null
    } else {
        val remaining = countdownTo(instance.occurrenceDate, instance.event.time, now)
        DueIn(remaining.shortLabel(), remaining.spokenLabel())
    }

@Composable
private fun WhenWithCountdown(label: String, dueIn: DueIn?, annotationOwner: Any? = null) {
    val colors = LocalCalendarColors.current
    val text = buildAnnotatedString {
        append(label)
        if (dueIn != null) {
            append(" · ")
            withStyle(
                SpanStyle(
                    color = colors.text,
                    fontWeight = FontWeight.Bold,
                )
            ) { append("Due in ${dueIn.short}") }
        }
    }
    // The latest text layout, read by the time annotations to place their bounds.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // Without a countdown, no description is set and the text is read as shown.
    val withCountdown = if (dueIn == null) {
        Modifier
    } else {
        Modifier.semantics(
            properties = remember<SemanticsPropertyReceiver.() -> Unit>(label, dueIn) {
                {
                    // With an empty label the description starts at "Due in", with no leading
                    // comma.
                    contentDescription = if (label.isEmpty()) {
                        "Due in ${dueIn.spoken}"
                    } else {
                        "$label, due in ${dueIn.spoken}"
                    }
                }
            }
        )
    }
    val withTimeLabels = withCountdown.timeAnnotations(label, annotationOwner, layout)
    Text(
        text = text,
        modifier = withTimeLabels,
        color = colors.muted,
        fontSize = 12.sp,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = CompactMetaLineHeight,
        maxLines = 1,
        onTextLayout = remember { { result: TextLayoutResult -> layout.value = result } },
    )
}

/**
 * Registers the time annotations of [annotationOwner] while help mode has
 * annotation parts, and reports their bounds from the laid-out text. Returns the
 * modifier unchanged when there are no parts or no owner.
 *
 * The effect is keyed on the parts and the owner only, so a new text layout does
 * not register the annotations again.
 */
@Composable
private fun Modifier.timeAnnotations(
    label: String,
    annotationOwner: Any?,
    layout: MutableState<TextLayoutResult?>,
): Modifier {
    val parts = LocalHelpMode.current?.annotation?.parts
    if (parts == null || annotationOwner == null) return this
    DisposableEffect(parts, annotationOwner) {
        val registered = parts.defineAll(
            annotationOwner,
            listOf("time", "countdown"),
        )
        // The registration is undone only when defineAll reported that it registered.
        onDispose { if (registered) parts.onTreeDisposed(annotationOwner) }
    }
    // The label itself may contain " · ", as in "09:00–10:00 · 1h"; the first one splits the time
    // part from the part after it.
    val separator = label.indexOf(" · ")
    return onGloballyPositioned(
        remember<(LayoutCoordinates) -> Unit>(layout, separator, label, parts, annotationOwner) {
            positioned@{ coords ->
                val result = layout.value ?: return@positioned
                // Labels without a separator, such as "All day" or a single clock time, report no
                // bounds.
                if (label.isEmpty() || separator < 0) return@positioned
                val origin = coords.positionInWindow()
                val start = result.span(0, separator)

                parts.mapOf["time"]?.let {
                    parts.setBounds(annotationOwner, it, start.translate(origin))
                }
                parts.mapOf["countdown"]?.let {
                    // Adding 3 skips the three characters of " · ", so this box starts at the
                    // first character after the separator.
                    parts.setBounds(annotationOwner, it, result.span(separator + 3, label.length).translate(origin))
                }
            }
        }
    )
}

/** The bounding box covering a character range on the first line of [this] text layout. */
private fun TextLayoutResult.span(
    start: Int,
    end: Int,
): Rect {
    val first = getBoundingBox(start)
    // For an empty range this clamps to start, so it never reads the character before start.
    val last = getBoundingBox((end - 1).coerceAtLeast(start))
    val top = getLineTop(0)
    val bottom = getLineBottom(0)
    return Rect(first.left, top, last.right, bottom)
}

private fun cardParts(
    instance: EventInstance,
    hasTags: Boolean,
    urgency: DeadlineUrgency,
    countingDown: Boolean,
): Set<String> =
    buildSet {
        val event = instance.event
        if (!event.location?.displayText.isNullOrBlank()) add("place")
        if (hasTags) add("tags")
        if (event.repeatsMoreThanOnce) add("repeats")
        if (event.alerts.isNotEmpty()) add("alerts")
        if (event.innerEvents.isNotEmpty()) add("inner-events")
        if (urgency == DeadlineUrgency.Overdue) add("overdue")
        if (countingDown) add("countdown")
    }

/**
 * What a card's time reads as: the span label for date spans, "All day" for
 * all-day items, a single clock time for kinds other than events, and otherwise
 * the start and end times with the event's length, which accounts for a clock
 * change on [date].
 */
private fun whenLabel(
    event: EventSeries,
    date: LocalDate,
    timeZone: TimeZone,
    startTime: LocalTime = event.time,
): String {
    // Date spans are checked first, so they get the span label even when allDay is set.
    if (event.kind.isDateSpan) return spanCardLabel(date, event.spanEndDateFor(date))
    if (event.allDay) return "All day"
    if (event.kind != CalendarItemKind.Event) return formatClock(startTime)
    val minutes = event.duration.toTotalMinutes()
    // Minutes since midnight: 09:30 gives 570.
    val startMinutes = startTime.hour * 60 + startTime.minute
    // Wraps past midnight: a 23:30 start lasting 90 minutes gives 1500 % 1440 = 60, so it ends at
    // 01:00.
    val endMinutes = (startMinutes + minutes) % 1440
    val endTime = LocalTime(endMinutes / 60, endMinutes % 60)
    // The label shows the real length, which can differ from the wall-clock difference on a day
    // with a clock change.
    val length = trueLength(startMinutes, minutes, date, timeZone)
    return "${formatClock(startTime)}–${formatClock(endTime)} · ${lengthLabel(length)}"
}

/**
 * How long the event really is in minutes. On a day without a clock change this
 * is [minutes] unchanged.
 */
private fun trueLength(
    startMinutes: Int,
    minutes: Int,
    date: LocalDate,
    timeZone: TimeZone,
): Int {
    val change = clockChangeOn(date, timeZone) ?: return minutes
    val (from, to) = ClockTimeline.trueLength(change).span(startMinutes, startMinutes + minutes)
    return to - from
}

private fun lengthLabel(minutes: Int): String =
    when {
        minutes < 60 -> "${minutes}m"
        // For example, 45 gives "45m", 120 gives "2h" and 90 gives "1h 30m".
        minutes % 60 == 0 -> "${minutes / 60}h"
        else -> "${minutes / 60}h ${minutes % 60}m"
    }
