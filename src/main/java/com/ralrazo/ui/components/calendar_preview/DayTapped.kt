/*
 * Adapts a tapped calendar date into a call to the held modal state's onDayTapped handler.
 */
package com.ralrazo.ui.components.calendar_preview

import kotlinx.datetime.LocalDate

internal class DayTapped(private val receiver: AddRemoveEventsModalState) : kotlin.Function1<LocalDate, kotlin.Unit> {
  override fun invoke(date: LocalDate) {
    receiver.onDayTapped(date)
  }
}
