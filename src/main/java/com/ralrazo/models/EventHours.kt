package com.ralrazo.models

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import kotlinx.datetime.LocalTime

/** A value that is either set here ([Set]) or taken from elsewhere ([Inherit]): the base, the group. */
sealed class Inheritable<out T> {
    data class Set<out T>(val value: T) : Inheritable<T>()

    data object Inherit : Inheritable<Nothing>()

    companion object {
        /** [Set] for a value, [Inherit] for null. */
        fun <T : Any> of(value: T?): Inheritable<T> = if (value == null) Inherit else Set(value)
    }
}

/** Whether the value comes from elsewhere. */
val Inheritable<*>.isInherited: Boolean get() = this is Inheritable.Inherit

/** The value when set here, else null. */
val <T> Inheritable<T>.valueOrNull: T? get() = (this as? Inheritable.Set<T>)?.value

/**
 * An item's hours as stated: start, end and length, each set or left to be inherited. Any two
 * fix the third, which [resolved] fills in.
 */
data class EventHours(
    val start: Inheritable<LocalTime> = Inheritable.Inherit,
    val end: Inheritable<LocalTime> = Inheritable.Inherit,
    val duration: Inheritable<Duration> = Inheritable.Inherit,
) {
    /** How many of the three are set here. */
    val declaredCount: Int get() = listOf(start, end, duration).count { !it.isInherited }

    /**
     * The hours with a missing field worked out from the other two: start plus length gives the
     * end, end less length the start, and start to end the length (across midnight when the end
     * is earlier). Fewer than two set, or all three, are returned as they are.
     */
    fun resolved(): EventHours {
        if (declaredCount != 2) return this
        val s = start.valueOrNull
        val e = end.valueOrNull
        val d = duration.valueOrNull
        return when {
            s != null && d != null -> copy(end = Inheritable.Set(s.plusDuration(d).time))
            e != null && d != null ->
                copy(start = Inheritable.Set(e.plusDuration(Duration.fromMinutes(-d.toTotalMinutes())).time))
            s != null && e != null -> {
                val minutes = (e.hour * 60 + e.minute) - (s.hour * 60 + s.minute)
                copy(duration = Inheritable.Set(Duration.fromMinutes(Math.floorMod(minutes, 24 * 60))))
            }
            else -> this
        }
    }
}
