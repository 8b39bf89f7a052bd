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
  override fun invoke(p1: LocalDate) {
    pick(start, target, end, p1)
  }
}
