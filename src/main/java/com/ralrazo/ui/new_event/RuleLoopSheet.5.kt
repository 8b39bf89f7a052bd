package com.ralrazo.ui.new_event

import com.ralrazo.data.RuleLoop
import com.ralrazo.models.EventSeries
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Finds the standing loop of a series on the default dispatcher, falling back to the
// calling thread on failure.
suspend fun standingLoopOffMainThread(
    event: EventSeries,
    find: (EventSeries) -> RuleLoop?,
): RuleLoop? = try {
    withContext(Dispatchers.Default) {
        // find may run twice if this call throws.
        find(event)
    }
} catch (e: CancellationException) {
    // Rethrown so cancellation stops here rather than rerunning find on the caller's thread.
    throw e
} catch (_: Exception) {
    // Retry on the calling thread; null if that fails too.
    runCatching { find(event) }.getOrNull()
}
