package com.ralrazo.models

import com.example.cal.RuleOutput
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus

/**
 * One occurrence of a series on [occurrenceDate]. [tick] is the occurrence's own clock time when
 * the series repeats within a day; otherwise the series' time applies. [innerEvents] are the inner
 * items falling in this occurrence's span, [owner] the partner whose calendar it comes from;
 * [crossedOut] marks an occurrence shown struck through, such as an invite that was declined;
 * [publishAsBusy] carries the owner's wish that it shows only as busy time.
 */
data class EventInstance(
    val event: EventSeries,
    val occurrenceDate: LocalDate,
    val tick: LocalTime? = null,
    val innerEvents: Set<EventInstance> = emptySet(),
    val isCompleted: Boolean = false,
    val finishTime: LocalTime? = null,
    val owner: EventOwner? = null,
    val crossedOut: Boolean = false,
    val publishAsBusy: Boolean = false,
) {
    val id: String get() = event.id
    val title: String get() = event.title
    val qualifier: String? get() = event.qualifier
    val kind: CalendarItemKind get() = event.kind
    val allDay: Boolean get() = event.allDay
    val duration: Duration get() = event.duration
    val tags: List<EventTag> get() = event.tags
    val relation: EventRelation get() = event.relation
    val eventColour: ColourLightDark get() = event.eventColour

    /** The time this occurrence starts. */
    val time: LocalTime get() = tick ?: event.time

    /** When this occurrence starts, on the wall clock. */
    val startDateTime: LocalDateTime get() = LocalDateTime(occurrenceDate, time)

    /** When this occurrence ends, on the wall clock: its start plus the series' length. */
    val endDateTime: LocalDateTime
        get() {
            val end = time.plusDuration(event.duration)
            return LocalDateTime(occurrenceDate.plus(end.daysOffset, DateTimeUnit.DAY), end.time)
        }

    /** The occurrence as the rule gives it: the date, with the time when it has its own. */
    val at: RuleOutput get() = RuleOutput(occurrenceDate, tick)

    /** The occurrence as a key: the series and [at]. */
    val key: OccurrenceKey get() = OccurrenceKey(event.id, at)

    /** The title with the qualifier in brackets after it: "Dinner (with Sam)". */
    val composedName: String get() = event.composedName

    /** Whether it shows struck through: crossed out, or a completable item that is done. */
    val isStruck: Boolean get() = crossedOut || (isCompleted && kind.isCompletable)

    /** Whether it shows only as busy time, its details kept back. */
    fun isBusy(): Boolean = publishAsBusy

    /** Whether it comes from a partner's calendar and so cannot be changed here. */
    val isReadOnly: Boolean get() = owner != null
}
