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

/**
 * An event being stretched by one of its edges or moved whole on the grid.
 */
internal data class EventResize(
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
        val snapped = (((minute - grabMinute) / 15f).roundToInt() * 15).coerceIn(0, 1425)
        // An event that cannot change day keeps its own date and moves only in time.
        return copy(startMinute = snapped, endMinute = snapped + length, date = if (canChangeDay) onDay else instance.occurrenceDate)
    }

    /** Whether the event may be moved to another day. */
    val canChangeDay get() = event.canMoveDay(instance.occurrenceDate)

    fun isFor(other: EventInstance) = other.key == instance.key

    /** Moves the grabbed edge, snapped to 15 minutes. */
    fun movedTo(minute: Int, endLimit: Int) : EventResize {
        // 52 gives 3.47, which rounds to 45; 53 gives 3.53, which rounds to 60.
        val snapped = (minute / 15f).roundToInt() * 15
        return when (edge) {
            // The start stays at least 15 minutes before the end, so an end of 600 caps it at 585.
            ResizeEdge.Start -> copy(startMinute = snapped.coerceIn(0, minOf(endMinute, 1440) - 15))
            // The upper bound is raised to start + 15 when endLimit lies below it, because
            // coerceIn throws when its minimum exceeds its maximum.
            ResizeEdge.End -> copy(endMinute = snapped.coerceIn(startMinute + 15, maxOf(endLimit, startMinute + 15)))
            // Whole moves go through movedTo(minute, onDay), and here the resize is left
            // unchanged.
            ResizeEdge.Move -> this
        }
    }
}
