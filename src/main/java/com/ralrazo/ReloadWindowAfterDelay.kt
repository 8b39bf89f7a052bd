package com.ralrazo

import kotlinx.coroutines.delay

/**
 * Linear back-off: attempt 3 waits 3,000 ms, and zero or negative reloads at once.
 */
internal suspend fun CalendarState.reloadWindowAfterDelay(attempt: Int) {
    // Back-off after a failed window load: wait one second per attempt, then reload.
    delay(1_000L * attempt)
    reloadWindow()
}
