package com.ralrazo.ui.components.date_picker

import androidx.compose.runtime.mutableStateOf
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

/**
 * Holds the picker's state: the [picked] date, the month being browsed ([viewMonth], which follows the
 * picked date when you [pick] one) and whether the picker is [expanded].
 */
class DatePickerState(initialDate: LocalDate, startExpanded: Boolean) {
  private val pickedState = mutableStateOf(initialDate)
  var picked: LocalDate
    get() = pickedState.value
    set(value) { pickedState.value = value }

  /**
   * Starts at the initial date's month, but can be set on its own to browse without changing
   * picked.
   */
  private val viewMonthState = mutableStateOf(monthOf(initialDate))
  var viewMonth: Month
    get() = viewMonthState.value
    set(value) { viewMonthState.value = value }

  private val expandedState = mutableStateOf(startExpanded)
  var expanded: Boolean
    get() = expandedState.value
    set(value) { expandedState.value = value }

  /** Pick a date: select it and follow the view to its month. */
  fun pick(date: LocalDate) {
    picked = date
    // Setting picked directly leaves viewMonth unchanged; pick keeps the two in step.
    viewMonth = monthOf(date)
  }
}
