/*
 * Collects picked dates, maps each to an agenda index clamped to the span, and checks it against
 * the span of visible list items; the held scope is handed on to scrollToWeekStart.
 */
package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

// Scrolls to the picked date when it lies outside the currently visible items.
internal class EventsScrollCollector<T>(
  private val days: AgendaDays,
  private val list: LazyListState,
  private val scope: CoroutineScope,
) : kotlinx.coroutines.flow.FlowCollector<LocalDate> {
  override suspend fun emit(picked: LocalDate) {
    val idx = days.indexOf(picked)
    val visible = list.layoutInfo.visibleItemsInfo.map { it.index }
    // Nothing scrolls while no items are laid out; with items 40..52 visible, index 60 scrolls.
    if (
      visible.isNotEmpty() &&
      idx !in visible.first()..visible.last()
    ) scrollToWeekStart(scope, list, days, picked)
  }
}
