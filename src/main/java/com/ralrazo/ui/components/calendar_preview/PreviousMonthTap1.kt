/*
 * A no-argument callback that calls showPreviousMonth on the held modal state each time it is
 * invoked.
 */
package com.ralrazo.ui.components.calendar_preview

internal class PreviousMonthTap1(private val receiver: AddRemoveEventsModalState) : kotlin.Function0<kotlin.Unit> {
  override fun invoke() {
    receiver.showPreviousMonth()
  }
}
