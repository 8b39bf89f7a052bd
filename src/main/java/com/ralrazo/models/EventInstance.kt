package com.ralrazo.models

import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * One occurrence of a series on [occurrenceDate]. [tick] is the occurrence's own clock time when
 * the series repeats within a day; otherwise the series' time applies. [innerEvents] are the inner
 * items falling in this occurrence's span, [owner] the partner whose calendar it comes from.
 */
data class EventInstance(
    val event: EventSeries,
    val occurrenceDate: LocalDate,
    val tick: LocalTime? = null,
    val innerEvents: Set<EventInstance> = emptySet(),
    val isCompleted: Boolean = false,
    val finishTime: LocalTime? = null,
    val owner: EventOwner? = null,
) {
    val id: String get() = event.id
    val title: String get() = event.title
    val qualifier: String? get() = event.qualifier
    val kind: CalendarItemKind get() = event.kind
    val allDay: Boolean get() = event.allDay
    val duration get() = event.duration
    val tags: List<EventTag> get() = event.tags
    val relation: EventRelation get() = event.relation
    val eventColour get() = event.eventColour

    /** The time this occurrence starts. */
    val time: LocalTime get() = tick ?: event.time

    /** The occurrence as a key: the series and the date, with the time when it has its own. */
    val key: OccurrenceKey get() = OccurrenceKey(event.id, RuleOutput(occurrenceDate, tick))

    /** The title with the qualifier in brackets after it: "Dinner (with Sam)". */
    val composedName: String get() = title + (qualifier?.let { " ($it)" } ?: "")

    /** Whether it shows struck through: a completable item that is done. */
    val isStruck: Boolean get() = isCompleted && kind.isCompletable()

    /** Whether it comes from a partner's calendar and so cannot be changed here. */
    val isReadOnly: Boolean get() = owner != null
}
