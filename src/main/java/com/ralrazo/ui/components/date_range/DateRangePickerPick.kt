package com.ralrazo.ui.components.date_range

import androidx.compose.runtime.MutableState
import kotlinx.datetime.LocalDate

/**
 * Routes each picked date, with the range's start, end and target states, into pick.
 */
private class DateRangePickerPick(
  private val start: MutableState<LocalDate?>,
  private val target: MutableState<RangeTarget>,
  private val end: MutableState<LocalDate?>,
) : (LocalDate) -> Unit {
  override fun invoke(date: LocalDate) {
    pick(start, target, end, date)
  }
}

/**
 * A tap picks the start when [target] is Start or no start exists, clearing any end; otherwise it
 * picks the end, the earlier of the two days becoming the start, and the next tap begins anew.
 */
private fun pick(
  start: MutableState<LocalDate?>,
  target: MutableState<RangeTarget>,
  end: MutableState<LocalDate?>,
  date: LocalDate,
) {
  val s = start.value
  if (target.value == RangeTarget.Start || s == null) {
    start.value = date
    end.value = null
    target.value = RangeTarget.End
  } else {
    if (date < s) {
      end.value = s
      start.value = date
    } else {
      end.value = date
    }
    target.value = RangeTarget.Start
  }
}
