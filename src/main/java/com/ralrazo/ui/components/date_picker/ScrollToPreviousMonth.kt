package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.ralrazo.models.units.Month

// Animates the agenda to the first day of the month before the shown one.
internal class ScrollToPreviousMonth(
  private val list: LazyListState,
  private val days: AgendaDays,
  private val shownMonth: State<Month>,
) {
  suspend operator fun invoke() {
    val target = shownMonth.value.previous().firstDay()
    // indexOf clamps, so a month before the span's start scrolls to index 0.
    list.animateScrollToItem(days.indexOf(target))
  }
}
