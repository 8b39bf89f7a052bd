package com.ralrazo.ui.screens.event_group

import com.ralrazo.dsl.boundRule
import com.ralrazo.models.units.Month
import com.ralrazo.ui.new_event.EventDraft
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/** Which shifts cover which days, keyed by day. */
fun wizardRotaOf(
  shifts: List<EventDraft>,
  occurrencesOf: (EventDraft) -> Collection<LocalDate> = ::listedDaysOf,
): Map<LocalDate, List<String>> {
  // Insertion order follows the shifts list, so each day's ids keep the order the shifts were
  // given in.
  val rota = linkedMapOf<LocalDate, MutableList<String>>()
  for (draft in shifts) {
    for (day in occurrencesOf(draft)) rota.getOrPut(day) { mutableListOf() }.add(draft.id)
  }
  return rota
}

/** Days a shift lands on: the DSL rule's added days, minus its excluded ones. */
fun listedDaysOf(draft: EventDraft): Set<LocalDate> =
  splitRule(draft.dslRule).let { it.additions - it.exclusions }

/** Clears a DSL rule that is nothing but this shift's own start day. */
internal fun EventDraft.withoutPlaceholderDay(): EventDraft =
  if (dslRule.trim() == startDate.toString()) copy(dslRule = "") else this

/**
 * A tap with a shift selected.
 *
 *  - erasing takes the day off every shift.
 *  - an empty day becomes the selected shift's.
 *  - tapping a day the selected shift already holds removes that day.
 *  - unless several shifts may share a day, every other shift lets the day go.
 */
fun applyTap(
  shifts: List<EventDraft>,
  tap: RotaTap,
  occurrencesOf: (EventDraft) -> Collection<LocalDate> = ::listedDaysOf,
): List<EventDraft> {
  // Erasing ignores the selected shift and allowMany, and clears the day from every shift.
  if (tap.erasing) return shifts.map { it.withDayOff(tap.date, occurrencesOf(it)) }
  // An unknown selected id leaves every shift unchanged.
  val selected = shifts.firstOrNull { it.id == tap.selectedId } ?: return shifts
  // Read once before mapping, so the toggle follows the selected shift's state before this tap.
  val taken = tap.date in occurrencesOf(selected)
  return shifts.map { shift ->
    when {
      shift.id == selected.id && taken -> shift.withDayOff(tap.date, occurrencesOf(shift))
      shift.id == selected.id -> shift.withDayOn(tap.date, occurrencesOf(shift))
      tap.allowMany -> shift
      else -> shift.withDayOff(tap.date, occurrencesOf(shift))
    }
  }
}

/**
 * A drag sets rather than toggles: a swept day joins the selected shift's rule and, unless
 * several shifts may share a day, leaves the other shifts.
 */
fun applyDrag(
  shifts: List<EventDraft>,
  tap: RotaTap,
  occurrencesOf: (EventDraft) -> Collection<LocalDate> = ::listedDaysOf,
): List<EventDraft> {
  if (tap.erasing) return shifts.map { it.withDayOff(tap.date, occurrencesOf(it)) }
  val selected = shifts.firstOrNull { it.id == tap.selectedId } ?: return shifts
  return shifts.map { shift ->
    when {
      // Unlike a tap, this never removes the day from the selected shift, so sweeping back over
      // days keeps them.
      shift.id == selected.id -> shift.withDayOn(tap.date, occurrencesOf(shift))
      tap.allowMany -> shift
      else -> shift.withDayOff(tap.date, occurrencesOf(shift))
    }
  }
}

/** Strips every shift from one month. */
fun clearMonth(
  shifts: List<EventDraft>,
  month: Month,
  occurrencesOf: (EventDraft) -> Collection<LocalDate> = ::listedDaysOf,
): List<EventDraft> =
  shifts.map { shift ->
    occurrencesOf(shift)
      .filter { it.year == month.year && it.month.number == month.month.toInt() }
      .fold(shift) { withEvent, day -> withEvent.withDayOff(day, occurrencesOf(withEvent)) }
  }

/** One month's totals: assigned shift-days and their minutes. */
fun monthTotals(
  rota: Map<LocalDate, List<String>>,
  shifts: List<EventDraft>,
  month: Month,
): Pair<Int, Int> {
  val byKey = shifts.associateBy { it.id }
  var days = 0
  var minutes = 0
  for ((date, keys) in rota) {
    if (date.year != month.year || date.month.number != month.month.toInt()) continue
    // Each id counts as one day, so two shifts on one date count twice. An id with no matching
    // shift still counts as a day but adds no minutes.
    for (key in keys) {
      days++
      minutes += byKey[key]?.duration?.toTotalMinutes() ?: 0
    }
  }
  return days to minutes
}

/** How many days each shift covers. */
fun daysPerShift(rota: Map<LocalDate, List<String>>): Map<String, Int> =
  rota.values.flatten().groupingBy { it }.eachCount()

/**
 * Turns a shift's day on as an edit of its DSL rule: a previously excluded day is taken off
 * the exclusions, any other day is added.
 */
private fun EventDraft.withDayOn(date: LocalDate, occurrences: Collection<LocalDate>): EventDraft {
  // A day already on leaves the rule untouched, so it is never listed twice.
  if (date in occurrences) return this
  val sets = splitRule(dslRule)
  // Lifting the exclusion brings back the generated day instead of adding it a second time.
  val next = if (date in sets.exclusions) {
    sets.copy(exclusions = sets.exclusions - date)
  } else {
    sets.copy(additions = sets.additions + date)
  }
  return withRule(next.join())
}

/** Turns a day off: drops an added date, or excludes a generated one. */
private fun EventDraft.withDayOff(
  date: LocalDate,
  occurrences: Collection<LocalDate>,
): EventDraft {
  if (date !in occurrences) return this
  val sets = splitRule(dslRule)
  // A listed day is simply dropped. Any other covered day comes from the rule and has to be
  // excluded.
  val next = if (date in sets.additions) {
    sets.copy(additions = sets.additions - date)
  } else {
    sets.copy(exclusions = sets.exclusions + date)
  }
  return withRule(next.join())
}

/** Applies a rule and takes the start, end and occurrence limit that bounding it gives. */
private fun EventDraft.withRule(rule: String): EventDraft {
  // Bounding may move the start, end and limit, so all four fields are copied together.
  val bounded = boundRule(rule, startDate, endDate, occurrenceLimit)
  return copy(
    startDate = bounded.startDate,
    endDate = bounded.endDate,
    dslRule = bounded.dslRule,
    occurrenceLimit = bounded.occurrenceLimit,
  )
}
