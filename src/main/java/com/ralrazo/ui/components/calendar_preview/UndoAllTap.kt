/*
 * A no-argument callback that calls undoAll on the held modal state when triggered.
 */
package com.ralrazo.ui.components.calendar_preview

internal class UndoAllTap(private val receiver: AddRemoveEventsModalState) : kotlin.Function0<kotlin.Unit> {
  override fun invoke() {
    receiver.undoAll()
  }
}
