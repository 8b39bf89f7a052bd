package com.ralrazo.ui.components.date_picker

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * The agenda's date↔index math over a wide day span centered on a fixed [origin].
 */
class AgendaDays(val origin: LocalDate) {
  val count = SPAN_DAYS * 2 + 1 // ~20 years around origin

  /**
   * Index 3653 maps to origin itself, and index 0 maps to origin minus 3653 days.
   */
  fun dateAt(index: Int): LocalDate = LocalDate.fromEpochDays(origin.toEpochDays() + index - SPAN_DAYS)

  /**
   * Clamped, so dates beyond the span land on the first or last item.
   */
  fun indexOf(date: LocalDate): Int =
    (date.toEpochDays() - origin.toEpochDays() + SPAN_DAYS).toInt().coerceIn(0, count - 1)

  /** The weekday each agenda week starts on. */
  val weekStartDow: DayOfWeek = DayOfWeek.MONDAY

  /** Start index of [date]'s Mon–Sun week (not clamped to the span). */
  fun weekStartIndex(date: LocalDate): Int = indexOf(date) - date.dayOfWeek.ordinal

  private companion object {
    const val SPAN_DAYS = 3653 // ±10 years ≈ 20 years total
  }
}
