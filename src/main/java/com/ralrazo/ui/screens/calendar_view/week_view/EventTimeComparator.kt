package com.ralrazo.ui.screens.calendar_view.week_view

import com.ralrazo.models.EventInstance

// Orders event instances by their time.
class EventTimeComparator : Comparator<EventInstance> {
  /**
   * Equal times compare as 0, so stable sorts keep their input order.
   */
  override fun compare(a: EventInstance, b: EventInstance): Int =
    compareValues(a.time, b.time)
}
