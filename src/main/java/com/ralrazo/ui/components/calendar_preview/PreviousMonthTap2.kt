/*
 * A second callback with the same body as PreviousMonthTap1, also forwarding to showPreviousMonth.
 */
package com.ralrazo.ui.components.calendar_preview

internal class PreviousMonthTap2(private val receiver: AddRemoveEventsModalState) : kotlin.Function0<kotlin.Unit> {
  override fun invoke() {
    receiver.showPreviousMonth()
  }
}
