package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.ralrazo.models.units.Month

// Animates the agenda to the first day of the month after the shown one.
internal class ScrollToNextMonth(
  private val list: LazyListState,
  private val days: AgendaDays,
  private val shownMonth: State<Month>,
) {
  suspend operator fun invoke() {
    val target = shownMonth.value.next().firstDay()
    // indexOf clamps, so a month past the span's end scrolls to the last item.
    list.animateScrollToItem(days.indexOf(target))
  }
}
