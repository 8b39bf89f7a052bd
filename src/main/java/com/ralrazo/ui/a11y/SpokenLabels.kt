package com.ralrazo.ui.a11y

import com.ralrazo.DAY_FULL
import com.ralrazo.MONTH_NAMES
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventInstance
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.isPointInTime
import com.ralrazo.models.isSingleInstanceVariant
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.ui.rendering.DeadlineUrgency
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.number

/**
 * Turns calendar objects into the sentences a screen reader reads out.
 *
 * Durations and lengths are spelled out in words, e.g. "1 hour 30 minutes"
 * and "2 days".
 */
object SpokenLabels {

	/** Hour and zero-padded minute, e.g. "9:05". */
	fun time(time: LocalTime): String =
		"${time.hour}:${time.minute.toString().padStart(2, '0')}"

	/**
	 * The non-zero days, hours and minutes of [duration], e.g.
	 * "1 hour 30 minutes"; null when all of them are zero.
	 */
	fun duration(duration: Duration): String? {
		val parts = buildList {
			if (duration.days > 0) add(plural(duration.days, "day"))
			if (duration.hours > 0) add(plural(duration.hours, "hour"))
			if (duration.minutes > 0) add(plural(duration.minutes, "minute"))
		}
		// Returns null instead of an empty string so callers can skip the part, e.g. 0 days, 0
		// hours and 0 minutes.
		return parts.takeIf { it.isNotEmpty() }?.joinToString(" ")
	}

	/**
	 * Any count other than 1 just gets an "s", so 0 gives "0 items".
	 */
	private fun plural(count: Int, noun: String): String =
		if (count == 1) "1 $noun" else "$count ${noun}s"

	/**
	 * "Monday 5 May", prefixed "Today" / "Tomorrow" / "Yesterday" exactly when
	 * the date is one of those relative to [today].
	 */
	fun date(date: LocalDate, today: LocalDate? = null, includeYear: Boolean = false): String {
		val base = buildString {
			// Both name tables are zero-based, so Monday is index 0 and January is month number 1
			// minus 1.
			append(DAY_FULL[date.dayOfWeek.ordinal])
			append(' ')
			append(date.day)
			append(' ')
			append(MONTH_NAMES[date.month.number - 1])
			if (includeYear) {
				append(' ')
				append(date.year)
			}
		}
		return when (date) {
			today -> "Today, $base"
			// A null today turns these branch values into null, which never equals a non-null
			// date, so only the plain date is returned. Today is checked first, so it wins over
			// the neighbouring days.
			if (today != null) LocalDate.fromEpochDays(today.toEpochDays() + 1) else null -> "Tomorrow, $base"
			if (today != null) LocalDate.fromEpochDays(today.toEpochDays() - 1) else null -> "Yesterday, $base"
			else -> base
		}
	}

	/** Spoken name of an item kind; null for a plain event. */
	fun kind(kind: CalendarItemKind): String? = when (kind) {
		CalendarItemKind.Event -> null
		CalendarItemKind.Reminder -> "Reminder"
		CalendarItemKind.Deadline -> "Deadline"
		CalendarItemKind.TimePeriod -> "Time period"
	}

	/**
	 * Full spoken description of an instance: its kind, name, optional date,
	 * timing, tags, owner and status.
	 */
	fun event(
		instance: EventInstance,
		urgency: DeadlineUrgency = DeadlineUrgency.None,
		includeDate: Boolean = false,
		today: LocalDate? = null,
	): String {
		if (instance.isBusy()) {
			// A busy block only exposes the owner's name, if any.
			return listOfNotNull(
				instance.owner?.displayName?.let { "$it, busy" } ?: "Busy",
				if (includeDate) date(instance.occurrenceDate, today) else null,
			).joinToString(", ")
		}

		val parts = buildList {
			kind(instance.event.kind)?.let { add(it) }
			add(instance.composedName.ifBlank { "Untitled" })
			if (includeDate) add(date(instance.occurrenceDate, today))
			timing(instance)?.let { add(it) }
			instance.tags.map { it.name }
				.filter { it.isNotBlank() }
				.takeIf { it.isNotEmpty() }
				?.let { add(it.joinToString(", ")) }
			instance.owner?.displayName?.let { add("shared by $it") }
			if (instance.event.isSingleInstanceVariant) add("edited for this day")
			if (instance.innerEvents.isNotEmpty()) add("contains ${plural(instance.innerEvents.size, "item")}")
			// Only one status word is spoken, and a completed item hides any urgency.
			when {
				instance.isCompleted -> add("done")
				urgency == DeadlineUrgency.Overdue -> add("overdue")
				urgency == DeadlineUrgency.DueSoon -> add("due soon")
			}
		}
		return parts.joinToString(", ")
	}

	private fun timing(instance: EventInstance): String? {
		val kind = instance.event.kind
		return when {
			// Checked before allDay so that an all-day span still reads its length and end date.
			kind.isDateSpan ->
				// Prefer the span's length in days and its end date.
				spanLength(instance) ?: duration(instance.duration)?.let { "lasting $it" }
			instance.allDay -> "all day"
			// Checked before isPointInTime so a deadline reads "due at" rather than "at".
			kind == CalendarItemKind.Deadline -> "due at ${time(instance.time)}"
			kind.isPointInTime -> "at ${time(instance.time)}"
			else -> {
				val end = instance.endDateTime
				"${time(instance.time)} to ${time(end.time)}${endDaySuffix(instance.occurrenceDate, end.date)}"
			}
		}
	}

	/** "the next day" rather than "on 6 May" for the common overnight event. */
	private fun endDaySuffix(start: LocalDate, end: LocalDate): String =
		when (start.daysUntil(end)) {
			0 -> ""
			1 -> " the next day"
			else -> " on ${date(end)}"
		}

	private fun spanLength(instance: EventInstance): String? {
		// Without a stored end date this returns null, so timing falls back to the instance's
		// duration.
		instance.event.spanEndDate ?: return null
		val end = instance.event.spanEndDateFor(instance.occurrenceDate)
		// The span counts both ends, e.g. 5 May to 7 May gives 2 + 1 = 3 days.
		val days = instance.occurrenceDate.daysUntil(end) + 1
		// Also covers an end date on or before the start, which would otherwise read as "0 days"
		// or fewer.
		if (days <= 1) return "lasting 1 day"
		return "lasting ${plural(days, "day")}, to ${date(end)}"
	}

	/** e.g. "Tuesday 6 May, 3 items, selected". */
	fun dayCell(
		day: LocalDate,
		today: LocalDate,
		eventCount: Int,
		isSelected: Boolean = false,
		hasOverdue: Boolean = false,
	): String =
		listOfNotNull(
			date(day, today),
			if (eventCount == 0) "nothing on" else plural(eventCount, "item"),
			if (hasOverdue) "has an overdue deadline" else null,
			if (isSelected) "selected" else null,
		).joinToString(", ")

	/** State word for an expandable element. */
	fun expansion(expanded: Boolean): String = if (expanded) "Expanded" else "Collapsed"

	/** "2 more items on Monday 5 May", for a capped day cell's overflow. */
	fun overflow(count: Int, day: LocalDate, today: LocalDate? = null): String =
		"${plural(count, "more item")} on ${date(day, today)}"
}
