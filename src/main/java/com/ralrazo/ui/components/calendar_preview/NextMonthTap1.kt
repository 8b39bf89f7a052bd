/*
 * A no-argument callback that calls showNextMonth on the held modal state.
 */
package com.ralrazo.ui.components.calendar_preview

internal class NextMonthTap1(private val receiver: AddRemoveEventsModalState) : kotlin.Function0<kotlin.Unit> {
  override fun invoke() {
    receiver.showNextMonth()
  }
}
