/*
 * Lets callers look up the EditTap state of a date by delegating to tapStateOf on the held modal
 * state.
 */
package com.ralrazo.ui.components.calendar_preview

import kotlinx.datetime.LocalDate

internal class TapStateOf(private val receiver: AddRemoveEventsModalState) : kotlin.Function1<LocalDate, EditTap> {
  override fun invoke(date: LocalDate): EditTap = receiver.tapStateOf(date)
}
