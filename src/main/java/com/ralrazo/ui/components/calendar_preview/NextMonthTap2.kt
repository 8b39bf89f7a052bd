/*
 * Another no-argument callback with the same body as NextMonthTap1, forwarding to showNextMonth.
 */
package com.ralrazo.ui.components.calendar_preview

internal class NextMonthTap2(private val receiver: AddRemoveEventsModalState) : kotlin.Function0<kotlin.Unit> {
  override fun invoke() {
    receiver.showNextMonth()
  }
}
