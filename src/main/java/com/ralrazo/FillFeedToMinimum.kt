package com.ralrazo

internal suspend fun CalendarState.fillFeedToMinimum(isUpcoming: Boolean, minimumVisibleCount: Int) {
    try {
        // Scan at most 18 windows until enough events are visible or nothing is left
        repeat(18) {
            if (visibleEventsFeed(isUpcoming).size >= minimumVisibleCount) return
            val added = scanNextEventsFeedWindow(isUpcoming)
            if (added == 0 && !hasMoreEventWindowsToScan(isUpcoming)) return
        }
    } finally {
        // The feed is marked settled on every exit, including an exception or the 18-window cap.
        if (isUpcoming) upcomingFeedSettled = true
        else pastFeedSettled = true
    }
}
