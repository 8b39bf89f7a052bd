package com.ralrazo

import com.ralrazo.ui.adaptive.OrientationHost
import com.ralrazo.ui.adaptive.WindowTier

/**
 * Rotation is unrestricted on every tier except compact; on compact,
 * rotation is allowed only on the Calendar tab's Month/Week/Day views.
 */
fun applyOrientationPolicy(
  tier: WindowTier,
  state: CalendarState,
  orientationHost: OrientationHost?,
) {
  val want =
      when (tier) {
        // Compact allows rotation only with both conditions; any other view mode on the Calendar
        // tab locks rotation.
        WindowTier.Compact ->
            state.currentTab == Tab.Calendar &&
                state.calendarViewMode in
                    setOf(CalendarViewMode.Month, CalendarViewMode.Week, CalendarViewMode.Day)
        else -> true
      }
  // With no host, the computed value is dropped.
  orientationHost?.allowRotation(want)
}
