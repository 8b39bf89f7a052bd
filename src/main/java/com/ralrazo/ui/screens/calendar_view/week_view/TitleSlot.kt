package com.ralrazo.ui.screens.calendar_view.week_view

// The level a title takes inside a shared row: `index` out of `count` levels.
data class TitleSlot(val index: Int, val count: Int) {
  /**
   * A count of one means the title stands alone, unstaggered.
   */
  val isStaggered: Boolean get() = count > 1
}
