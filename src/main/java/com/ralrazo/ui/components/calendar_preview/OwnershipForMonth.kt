/*
 * Wraps effectiveOwnershipForMonth of the held modal state as a plain two-argument function value.
 */
package com.ralrazo.ui.components.calendar_preview

import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

internal class OwnershipForMonth(private val receiver: AddRemoveEventsModalState) : kotlin.Function2<Month, kotlin.collections.List<ScheduleInfo>, kotlin.collections.Map<LocalDate, kotlin.String>> {
  /**
   * Returns the date-to-string map the state builds for this month and schedule list, without
   * changing it.
   */
  override fun invoke(month: Month, schedules: kotlin.collections.List<ScheduleInfo>): Map<LocalDate, String> =
      receiver.effectiveOwnershipForMonth(month, schedules)
}
