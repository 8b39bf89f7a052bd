package com.ralrazo.ui.calendar

import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.canMoveDay
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.models.time
import com.ralrazo.models.timesFromRule
import com.ralrazo.models.movedTo
import com.ralrazo.models.withHours

import kotlin.math.roundToInt

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.cal.RuleOutput
import com.ralrazo.ui.adaptive.grabbingCursor
import com.ralrazo.ui.adaptive.resizeAcrossCursor
import com.ralrazo.ui.adaptive.resizeUpDownCursor
import com.ralrazo.ui.components.ConfirmHoursDialog
import com.ralrazo.ui.components.EditScopeDialog
import com.ralrazo.ui.components.MoveOneTimeDialog
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.ui.screens.base_event.formatOccurrenceShort
import com.ralrazo.ui.screens.calendar_view.formatEventTimeRange
import kotlin.math.abs

/**
 * An event being stretched by one of its edges or moved whole on the grid.
 */
data class EventResize(
    val instance: EventInstance,
    val edge: ResizeEdge,
    val startMinute: Int,
    val endMinute: Int,
    /** Whether the gesture has been let go. */
    val released: Boolean = false,
    /** The day the event was dropped on */
    val date: LocalDate = instance.occurrenceDate,
    /** Minutes from the event's start to where it was grabbed */
    val grabMinute: Int = 0,
) {
    val event get() = instance.event

    /**
     * LocalTime rejects hour 24, so startMinute must stay below 1440; both movedTo keep it at 1425
     * or less.
     */
    private val time get() = LocalTime(startMinute / 60, startMinute % 60)
    private val duration get() = Duration.fromMinutes(endMinute - startMinute)

    /**
     * A different start, length or day each count as a change.
     */
    val changed get() = startMoved || duration != instance.duration || dayChanged
    private val startMoved get() = time != instance.time
    val dayChanged get() = date != instance.occurrenceDate

    /** The question to ask when the resize lands */
    val question: LandingQuestion
        get() = when {
            // An event that does not repeat more than once only needs its hours confirmed,
            // whatever else changed.
            !event.repeatsMoreThanOnce -> LandingQuestion.ConfirmHours
            // a moved start of a series timed by its rule applies to this one only
            event.timesFromRule && startMoved -> LandingQuestion.MoveJustThisOne
            else -> LandingQuestion.EveryOrJustThisOne
        }

    /**
     * The result to land: the edit for this occurrence only, or the edit for
     * every event of the series.
     */
    fun landing(justThisOne: Boolean) = Landing(
        at = instance.at,
        edited = if (justThisOne) edited() else editedForEveryEvent(),
    )

    private fun editedForEveryEvent(): EventSeries = when {
        // keep the series' own start time, take the new length
        event.timesFromRule -> event.withHours(event.time, duration)
        else -> edited()
    }

    fun edited(): EventSeries {
        val timed = event.withHours(time, duration)
        return if (dayChanged) timed.movedTo(date) else timed
    }

    fun preview(): EventInstance {
        val moved = instance.copy(event = edited(), occurrenceDate = date)
        // a series timed by its rule shows the new start on this occurrence
        return if (event.timesFromRule) moved.copy(tick = time) else moved
    }

    /** Moves the whole event, keeping its length, snapped to 15 minutes. */
    fun movedTo(minute: Int, onDay: LocalDate): EventResize {
        val length = endMinute - startMinute
        // Minute 137 grabbed 20 minutes in gives 117 / 15 = 7.8, which rounds to 8, so the start
        // is 120. The clamp keeps the start within the day, but the end may run past 1440.
        val snapped = (((minute - grabMinute) / StepMinutes.toFloat()).roundToInt() * StepMinutes).coerceIn(0, 1425)
        // An event that cannot change day keeps its own date and moves only in time.
        return copy(startMinute = snapped, endMinute = snapped + length, date = if (canChangeDay) onDay else instance.occurrenceDate)
    }

    /** Whether the event may be moved to another day. */
    val canChangeDay get() = event.canMoveDay(instance.occurrenceDate)

    fun isFor(other: EventInstance) = other.key == instance.key

    /** Moves the grabbed edge, snapped to 15 minutes. */
    fun movedTo(minute: Int, endLimit: Int) : EventResize {
        // 52 gives 3.47, which rounds to 45; 53 gives 3.53, which rounds to 60.
        val snapped = (minute / StepMinutes.toFloat()).roundToInt() * StepMinutes
        return when (edge) {
            // The start stays at least 15 minutes before the end, so an end of 600 caps it at 585.
            ResizeEdge.Start -> copy(startMinute = snapped.coerceIn(0, minOf(endMinute, 1440) - StepMinutes))
            // The upper bound is raised to start + 15 when endLimit lies below it, because
            // coerceIn throws when its minimum exceeds its maximum.
            ResizeEdge.End -> copy(endMinute = snapped.coerceIn(startMinute + StepMinutes, maxOf(endLimit, startMinute + StepMinutes)))
            // Whole moves go through movedTo(minute, onDay), and here the resize is left
            // unchanged.
            ResizeEdge.Move -> this
        }
    }
}

// Width of the band at a block's edge that grabs it for resizing: 6 dp, or a third of the block when that
// is smaller, so a short block still has a middle to grab.
fun edgeGrab(blockLength: Float): Dp = minOf(6.dp, (blockLength / 3).dp)

// Minutes per step; a resize never starts from a shorter block.
private const val StepMinutes = 15

/**
 * Saves a landed drag: the original series, the rule output to apply, the edited series, and whether only
 * this occurrence changes. Null where there is nothing to save through.
 */
val LocalSaveEventHours = staticCompositionLocalOf<((EventSeries, RuleOutput, EventSeries, Boolean) -> Unit)?> { null }

/**
 * Starts a drag on this instance along [edge]. [heldAt] (minutes since midnight) is where a move was
 * grabbed, so the block keeps that offset to the pointer.
 */
fun EventInstance.resizing(edge: ResizeEdge, heldAt: Int = 0): EventResize {
    // Minutes since midnight; for a resize the end is kept at least one step past the start, so 9:30
    // with a 10-minute duration gives start 570 and end 585. A move keeps the event's own length.
    val start = time.hour * 60 + time.minute
    // For a move held at 600 on a block starting at 570, the grab is 30, so the block stays 30
    // minutes above the pointer; resizes use 0.
    return EventResize(
        this,
        edge,
        start,
        start + duration.toTotalMinutes().let { if (edge == ResizeEdge.Move) it else it.coerceAtLeast(StepMinutes) },
        grabMinute = if (edge == ResizeEdge.Move) heldAt - start else 0,
    )
}

/**
 * Applies [drag] to one day's instances: while it stays on its day the dragged instance is replaced by its
 * preview; once its day has changed it is removed everywhere and its preview is added only on the day
 * given by [EventResize.date].
 */
fun List<EventInstance>.withDrag(
    drag: EventResize?,
    date: kotlinx.datetime.LocalDate,
): List<EventInstance> {
    if (drag == null) return this
    // While the drag stays on its day, the preview replaces the instance in place, so the list
    // order is kept.
    if (!drag.dayChanged) return map { if (drag.isFor(it)) drag.preview() else it }
    val withoutSource = filterNot { drag.isFor(it) }
    // Once the day has changed, the preview goes to the end of the target day's list.
    return if (date == drag.date) withoutSource + drag.preview() else withoutSource
}

/**
 * Mouse-only, primary-button drag on the last of [zones] under the press. Nothing is consumed until the
 * pointer has moved more than half the touch slop; then [onStart] gets the press position, [onMove] each
 * pointer position, and [onEnd] the release.
 */
@Composable
fun Modifier.resizeEdgeInput(
    zones: () -> List<ResizeZone>,
    onStart: (ResizeZone, Offset) -> Unit,
    onMove: (ResizeZone, Offset) -> Unit,
    onEnd: () -> Unit,
): Modifier {
    // These hold the latest lambdas, so pointerInput(Unit) is never restarted but still calls the
    // current callbacks.
    val currentZones by rememberUpdatedState(zones)
    val currentStart by rememberUpdatedState(onStart)
    val currentMove by rememberUpdatedState(onMove)
    val currentEnd by rememberUpdatedState(onEnd)
    return pointerInput(Unit) {
        awaitEachGesture {
            // Initial pass, so the press is seen before parents can take it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // A touch, pen or non-primary press is left untouched for other handlers.
            if (down.type != PointerType.Mouse || !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
            // Where zones overlap, the last one listed wins.
            val zone =
                currentZones().lastOrNull { it.bounds.contains(down.position) }
                    ?: return@awaitEachGesture
            // Movement counts on the larger axis alone, so 5 px across and 3 px down counts as 5.
            val slop = viewConfiguration.touchSlop / 2
            var started = false
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // If the pressed pointer drops out of the event, the gesture ends without onEnd.
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                if (change.pressed) {
                    val moved = change.position - down.position
                    if (!started && maxOf(abs(moved.x), abs(moved.y)) > slop) {
                        started = true
                        // The press position is passed instead of the current one, so the drag
                        // counts from where the block was grabbed.
                        currentStart(zone, down.position)
                    }
                    if (started) {
                        // Changes are consumed only after the start, so a click that stays within
                        // the slop still reaches the block.
                        change.consume()
                        currentMove(zone, change.position)
                    }
                } else {
                    // A release before the start consumes nothing and calls neither onStart nor
                    // onEnd.
                    if (started) {
                        change.consume()
                        currentEnd()
                    }
                    break
                }
            }
        }
    }
}

/** Grabbing cursor for a move, otherwise a resize cursor along the axis it resizes along ([across] or up-down);
 * only while [drag] is in flight and not yet released.
 */
fun Modifier.dragCursorWhile(drag: EventResize?, across: Boolean): Modifier =
    if (drag == null || drag.released) {
        this
    } else {
        pointerHoverIcon(
            when {
                drag.edge == ResizeEdge.Move -> grabbingCursor
                across -> resizeAcrossCursor
                else -> resizeUpDownCursor
            },
            overrideDescendants = true,
        )
    }

/**
 * Invisible [grab]-wide strips along a block's start and/or end edge that show a resize cursor on hover.
 */
@Composable
fun BoxScope.ResizeEdgeHandles(
    start: Boolean,
    end: Boolean,
    across: Boolean,
    grab: Dp,
) {
    val cursor = if (across) resizeAcrossCursor else resizeUpDownCursor

    fun strip(alignment: Alignment): Modifier =
        Modifier
            .align(alignment)
            .then(if (across) Modifier.width(grab).fillMaxHeight() else Modifier.height(grab).fillMaxWidth())
            .pointerHoverIcon(cursor)

    // With across set, the strips run along the left and right edges; otherwise along the top and
    // bottom.
    if (start) Box(strip(if (across) Alignment.CenterStart else Alignment.TopCenter))
    if (end) Box(strip(if (across) Alignment.CenterEnd else Alignment.BottomCenter))
}

/**
 * Lands a released [EventResize], then clears the drag via [onDone]. A drag that changed nothing, or one
 * with nothing to save through, is cleared at once; otherwise a dialog asks how to apply the new hours, and
 * dismissing it just clears the drag.
 */
@Composable
fun EventResizeCommit(resize: EventResize?, onDone: () -> Unit) {
    val released = resize?.takeIf { it.released } ?: return
    val onSaveRecurring = LocalSaveEventHours.current
    val date = released.instance.occurrenceDate
    val occurrenceLabel = released.instance.at.formatOccurrenceShort()

    fun reply(justThisOne: Boolean) {
        val landing = released.landing(justThisOne)
        // Only reached from a dialog, and those are shown only when onSaveRecurring is non-null.
        onSaveRecurring?.invoke(released.event, landing.at, landing.edited, justThisOne)
        onDone()
    }

    fun whenOf(day: LocalDate, event: EventSeries) =
        if (released.dayChanged) "${day.formatOccurrenceShort()}, ${formatEventTimeRange(event)}" else formatEventTimeRange(event)

    // The effect is keyed on the drag, so onDone runs once per release and not on every
    // recomposition.
    if (!released.changed || onSaveRecurring == null) {
        // Nothing changed, or nothing to save through: clear the drag without asking.
        LaunchedEffect(released) { onDone() }
        return
    }

    when (released.question) {
        LandingQuestion.ConfirmHours -> {
            // Capitalised here because it heads the dialog; the other dialogs use it mid-sentence.
            val title = released.event.title.ifBlank { "This event" }
            // Confirming saves to the whole series (justThisOne false); the last argument marks a
            // move.
            ConfirmHoursDialog(
                title,
                whenOf(released.date, released.edited()),
                whenOf(date, released.event),
                { reply(false) },
                onDone,
                released.edge == ResizeEdge.Move,
            )
        }

        LandingQuestion.MoveJustThisOne -> {
            val name = released.event.title.ifBlank { "this event" }
            // Confirming changes only this occurrence; both other choices just clear the drag.
            MoveOneTimeDialog(
                name,
                occurrenceLabel,
                formatClock(released.preview().time),
                { reply(true) },
                onDone,
                onDone,
            )
        }

        else -> {
            val generic = released.event.title.ifBlank { "this event" }
            // The first choice applies to the series and the second to this occurrence only.
            EditScopeDialog(
                generic,
                occurrenceLabel,
                { reply(false) },
                { reply(true) },
                onDone,
            )
        }
    }
}
