package com.ralrazo

import com.ralrazo.data.CopyConflict
import com.ralrazo.data.EventRepository
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.InnerEventAnchor
import com.ralrazo.models.time
import com.ralrazo.models.offsetDaysFor
import com.ralrazo.search.EventsSearch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.LocalDate

class CalendarState(
        private val repository: EventRepository,
        private val scope: CoroutineScope,
) {
    // Window reloads asked for so far, and how many of them a finished read already covers.
    private val windowRequests = AtomicInteger()
    private val windowRequestsServed = AtomicInteger()
    private val windowLoader = Mutex()
    private val windowReads = AtomicInteger()
    /**
     * Plain var: read and written only while windowShowing is held.
     */
    private var windowReadShown = 0
    private val windowShowing = AtomicBoolean(false)
    // Changes made in place while a read runs; a read that straddles one is not shown.
    private val windowChangesInPlace = AtomicInteger()
    private val windowLoadFailures = AtomicInteger()
    private var conflictLoadJob: Job? = null
    private val eventsSearch = EventsSearch(repository)
    private var afterEventsChanged: (() -> Unit)? = null

    /**
     * Accepts the pending attach offer: the offered child is anchored inside its containing
     * event with [anchor]. The offer is cleared even when either event has disappeared
     * meanwhile.
     */
    fun acceptAttachOffer(anchor: InnerEventAnchor) {
        val offer = pendingAttachOffer ?: return
        // Cleared before the lookups so the early returns below still drop the offer.
        pendingAttachOffer = null
        val allEvents = repository.allRawEvents
        val newHost = allEvents.find { it.id == offer.containing.host.id } ?: return
        val child = allEvents.find { it.id == offer.childId } ?: return
        val attached =
                child.copy(
                        innerAnchor = anchor,
                        innerAnchorOffsetDays =
                                offsetDaysFor(
                                        anchor,
                                        child.startDate,
                                        offer.containing.coversFrom,
                                        offer.containing.coversThrough,
                                ),
                        innerAnchorOffsetMinutes = offsetMinutesFor(anchor, child, newHost),
                )
        repository.upsertEvent(attached)
        newHost.addInnerEvent(attached)
        repository.upsertEvent(newHost)
        refreshEvents()
    }

    /**
     * The minutes between the child's time of day and the host's start ([InnerEventAnchor.FromStart])
     * or end ([InnerEventAnchor.FromEnd]); zero for [InnerEventAnchor.FixedDate].
     */
    private fun offsetMinutesFor(
            anchor: InnerEventAnchor,
            child: EventSeries,
            host: EventSeries
    ): Int {
        // Example: child at 10:30 is 630 and host at 9:00 is 540, so FromStart gives 90; with a
        // 120-minute host, FromEnd gives 540 + 120 - 630 = 30.
        val childMinutes = child.time.hour * 60 + child.time.minute
        val hostStart = host.time.hour * 60 + host.time.minute
        return when (anchor) {
            InnerEventAnchor.FixedDate -> 0
            // Offsets are clamped at zero.
            InnerEventAnchor.FromStart -> (childMinutes - hostStart).coerceAtLeast(0)

            InnerEventAnchor.FromEnd ->
                    (hostStart + host.duration.toTotalMinutes() - childMinutes).coerceAtLeast(0)
        }
    }

    /**
     * Recomputes the event-derived state: the events feed, the window and the copy
     * conflicts. Unlike [refreshEvents], the window load starts undispatched and the
     * conflicts are read inline.
     */
    internal fun refreshEventsBlocking() {
        resetEventsFeed()
        reloadWindow(undispatched = true)
        refreshConflicts()
        afterEventsChanged?.invoke()
    }

    /** Reloads everything event-derived after a background sync changed the events. */
    fun eventsChangedByBackgroundSync() = refreshEvents()

    internal fun refreshEvents() {
        resetEventsFeed()
        reloadWindow()
        reloadConflicts()
        eventsSearch.refresh()
        refreshCrossedOutInvites()
        afterEventsChanged?.invoke()
    }

    /** Rebuilds the copy-conflict map in the background. */
    private fun reloadConflicts() {
        // Only the newest load may publish its result.
        conflictLoadJob?.cancel()
        conflictLoadJob =
                scope.launch {
                    val conflicts = readConflicts()
                    // A job cancelled by a newer reload stops here, even if its read already
                    // finished.
                    ensureActive()
                    setCopyConflicts(conflicts)
                }
    }

    /**
     * Rebuilds the copy-conflict map inline, cancelling any background load so it cannot
     * overwrite this result.
     */
    private fun refreshConflicts() {
        conflictLoadJob?.cancel()
        // Runs on the calling thread, so the map is current when this returns.
        setCopyConflicts(readConflicts())
    }

    private fun readConflicts(): Map<String, List<CopyConflict>> =
            repository.getConflicts().groupBy { it.eventId }

    private fun reloadWindow(undispatched: Boolean = false) {
        if (undispatched) {
            // Starts undispatched so the load begins before this call returns.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { loadAndShowWindow() }
            return
        }
        // Requests are counted and served in batches by whichever coroutine holds the
        // loader, instead of cancelling and restarting the read in flight.
        windowRequests.incrementAndGet()
        scope.launch { serveWindowRequests() }
    }

    /** Serves window requests until every one made so far is covered by a read. */
    private suspend fun serveWindowRequests() {
        // Re-checked after unlocking: a request that lost tryLock just after the holder's last
        // check would otherwise go unread.
        while (windowRequestsServed.get() != windowRequests.get()) {
            if (!windowLoader.tryLock()) {
                // The holder keeps reading until it has caught up with this request too.
                return
            }
            try {
                // Reads never overlap: only the holder of the loader reads the window.
                if (!loadUntilCaughtUp()) return
            } finally {
                windowLoader.unlock()
            }
        }
    }

    /**
     * Reads and shows the window until no new request arrived during the last read;
     * returns false if a read failed.
     */
    private suspend fun loadUntilCaughtUp(): Boolean {
        while (true) {
            val request = windowRequests.get()
            if (!loadAndShowWindow()) return false
            // Marks served only the count seen before the read began; requests that arrived during
            // it stay unserved.
            windowRequestsServed.set(request)
            // A request that arrived mid-read needs another read.
            if (windowRequests.get() == request) return true
        }
    }

    /** Reads the window and shows it; returns false if the read failed. */
    private suspend fun loadAndShowWindow(): Boolean {
        // Numbers are taken in start order, so a higher number means a read that started later.
        val readNumber = windowReads.incrementAndGet()
        // Taken before the read so showWindow can tell whether an in-place change landed meanwhile.
        val readChanges = windowChangesInPlace.get()
        val start = TimeSource.Monotonic.markNow()
        val window =
                try {
                    loadWindow().also {
                        Logger.debug(
                                LogTags.CALENDAR_STATE,
                                "Window read #${readNumber} of ${hashCode()}: read in " +
                                        "${start.elapsedNow().inWholeMilliseconds} ms",
                        )
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it ends the coroutine instead of being counted
                    // as a window load failure.
                    throw e
                } catch (e: Throwable) {
                    onWindowLoadFailed(e)
                    return false
                }
        // A successful read resets the count of consecutive failures.
        windowLoadFailures.set(0)
        showWindow(readNumber, readChanges, window)
        return true
    }

    /**
     * Puts a finished read on screen unless a newer read is already shown or an in-place
     * change landed while it ran; in the latter case the window is read again.
     */
    private fun showWindow(
            readNumber: Int,
            readChangesInPlace: Int,
            window: Map<LocalDate, List<EventInstance>>
    ) {
        // Held across the check and the assignment together: two reads finishing back to
        // back must serialize, or both pass the check and the older one lands last.
        while (!windowShowing.compareAndSet(false, true)) {
            // Spin until the other read has finished showing.
        }
        // Read only while the flag is held, so the comparison below sees the number left by
        // whichever read finished showing last.
        val newerShown = windowReadShown
        val outcome =
                try {
                    when {
                        // Only data newer than what is shown may reach the screen.
                        readNumber < newerShown -> WindowOutcome.Older
                        // An in-place change landed during the read: drop it and read again.
                        windowChangesInPlace.get() != readChangesInPlace ->
                                WindowOutcome.OvertakenByEdit
                        else -> {
                            // Recorded before the screen update so a later older read is rejected
                            // even while this one is still being put on screen.
                            windowReadShown = readNumber
                            putOnScreen(window)
                            followOpenOccurrence(window)
                            WindowOutcome.Shown
                        }
                    }
                } finally {
                    // Released in finally so a throw from putOnScreen cannot leave every later
                    // showWindow spinning.
                    windowShowing.set(false)
                }
        logWindowOutcome(readNumber, outcome, newerShown, window)
        // Called after the flag is released: the new read counts as a fresh request and may itself
        // reach showWindow, which would spin forever if the flag were still set.
        if (outcome == WindowOutcome.OvertakenByEdit) reloadWindow()
    }

    private enum class WindowOutcome { Shown, Older, OvertakenByEdit }
}
