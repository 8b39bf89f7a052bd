package com.ralrazo.ui.components.date_picker

import androidx.compose.runtime.mutableStateMapOf
import com.ralrazo.models.EventInstance
import com.ralrazo.models.units.Month
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * Month-scoped, snapshot-backed cache over [PickerEvents.load]. Months load lazily on first request and
 * stay cached.
 */
class PickerEventCache(
  private val source: PickerEvents?,
  private val scope: CoroutineScope,
) {
  /**
   * A snapshot state map, so readers of on() recompose when a month's events arrive.
   */
  private val months = mutableStateMapOf<Month, Map<LocalDate, List<EventInstance>>>()
  private val requested = HashSet<Month>()

  /** The cached events on [date]'s day (empty until that month loads); requests the month if needed. */
  fun on(date: LocalDate): List<EventInstance> {
    val month = Month(date.monthNumber, date.year)
    request(month)
    return months[month]?.get(date) ?: emptyList()
  }

  /** True when [date]'s month has loaded (always true without a source). */
  fun isLoaded(date: LocalDate): Boolean =
    source == null || months.containsKey(Month(date.monthNumber, date.year))

  fun request(month: Month) {
    // Without a source nothing loads, and on() returns empty lists.
    val loader = source ?: return
    // Marked before the load completes, so each month launches at most one load, even if that load
    // fails.
    if (!requested.add(month)) return
    scope.launch { months[month] = loader.load(month.firstDay(), month.lastDay()) }
  }
}
