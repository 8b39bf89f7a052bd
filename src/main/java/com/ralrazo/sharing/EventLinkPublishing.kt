package com.ralrazo.sharing

import com.ralrazo.CalendarState
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventSeries
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.NoteFile
import com.ralrazo.notes.isPlaceholderDescription
import com.ralrazo.notes.notesEvent
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.InviteCost
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.sharing.eventlink.InviteLimitException
import com.ralrazo.sharing.eventlink.PublishedEventBuilder
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.ui.components.zoomForLayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlin.time.Clock

/** Size, in pixels, of the event's static map snapshot. */
private const val MAP_SNAPSHOT_WIDTH = 1520
private const val MAP_SNAPSHOT_HEIGHT = 340

/**
 * Create or update the link for [event] using exactly [choices]: renders the event body and the
 * map snapshot, then publishes the shared event.
 *
 * **The invite cap is enforced here**, in-app, before anything is published: if the cost of
 * [choices] exceeds this month's allowance, an [InviteLimitException] is thrown.
 */
suspend fun publishEventFromApp(
    event: EventSeries,
    choices: InviteChoices,
    /** Converts a raw RRULE and its anchor date into a human-readable line. */
    ruleToNL: (rrule: String, anchorDate: LocalDate) -> String,
    /** Source of the event's description and whole-event notes, if any. */
    notesStore: EventNotesStore?,
): SharedEvent? {
    // When linked, publishing is handed off whole, so the cap check and invite counting below
    // never run on this path.
    if (LinkedInvites.isLinked) return LinkedInvites.publish(event.id, choices)

    // The same instant picks the allowance and the month key, so the check and the record always
    // fall in the same month.
    val now = inviteToday()
    val current = sharedEventFor(event.id)
    // Cost of these choices relative to what the link already has.
    val cost = InviteCost.of(current?.toChoices(), choices)
    val allowance = currentInviteAllowance(now)
    // This throws before anything is prepared or rendered, so an over-cap request leaves the link
    // untouched.
    if (!allowance.allows(cost.total)) throw InviteLimitException(allowance.over(cost.total))

    prepareSharedEvent(event.id, choices)
    // One map snapshot, only when the location has coordinates.
    val map = event.location
        ?.takeIf { it.hasCoordinates }
        ?.let { loc -> snapshotMapImage(loc.latitude!!, loc.longitude!!, zoomForLayer(loc.layer), MAP_SNAPSHOT_WIDTH, MAP_SNAPSHOT_HEIGHT) }

    val builder = PublishedEventBuilder(ruleToNL)
    // Reading the description and building run on Dispatchers.Default rather than the caller's
    // dispatcher.
    val built = withContext(Dispatchers.Default) {
        // A placeholder description is never published.
        val description = notesStore?.readDescription(event.notesEvent())
            ?.takeUnless { it.isPlaceholderDescription(event.title) }
        builder.build(event, choices.options, description, sendableNotes(event, notesStore), map)
    }
    val shared = publishSharedEvent(event.id, { publishResult -> builder.blobsFor(built.event, publishResult) }, built.leaseUntil)

    // Count invites only once the publish has gone through.
    recordInvitesSent(InviteAllowance.monthKey(now), cost.total)
    return shared
}

fun lastFromName(): String? = lastSharedFrom()

/** Whole-event notes that aren't marked private. */
fun sendableNotes(event: EventSeries, notesStore: EventNotesStore?): List<NoteFile> {
    // A null store, or no note list, gives an empty list.
    val wholeEvent = notesStore?.listWholeEventNotes(event.notesEvent()) ?: return emptyList()
    return wholeEvent.filterNot { isNotePrivate(event.id, it.path) }
}

fun SharedEvent.toChoices(): InviteChoices = InviteChoices(
    options = options,
    invites = invites.map { InviteDraft(it.id, it.name, it.values, it.personalNote, it.ticket, it.plusOnes) },
    anyoneCapacity = anyone?.capacity,
)

/**
 * Keep a previously-published link in step with an edit to the event.
 *
 * Best-effort by design: a failed republish is logged and the edit stands.
 */
suspend fun republishEventLink(
    event: EventSeries,
    state: CalendarState,
    notesStore: EventNotesStore?,
) {
    // An event that was never shared gets no link here; republishing only refreshes an existing
    // one.
    val current = sharedEventFor(event.id) ?: return
    try {
        publishEventFromApp(event, current.toChoices(), state::ruleToNL, notesStore)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Logger.warning(LogTags.EVENT_LINK, "Republish after an edit failed: ${e.message}", throwable = e, eventId = event.id)
    }
}

/**
 * Renew a published link's lease when it's close to lapsing. Runs when the app opens on the
 * event. Returns the updated [SharedEvent] when a renewal happened, else `null`.
 *
 * Renews when the soonest published link expires within 90 days. Best-effort, like
 * [republishEventLink]: a failure is logged and `null` is returned.
 */
suspend fun renewEventLinkOnOpen(
    event: EventSeries,
    shared: SharedEvent,
    ruleToNL: (rrule: String, anchorDate: LocalDate) -> String,
    notesStore: EventNotesStore?,
): SharedEvent? {
    // Only published links count. With none, nothing is renewed and null is returned.
    val soonestLease = shared.allLinks()
        .filter { it.isPublished }
        .minOfOrNull { it.expiresAt }
        ?: return null
    val remainingMs = soonestLease - Clock.System.now().toEpochMilliseconds()
    // 7,776,000,000 ms is 90 days × 86,400,000 ms per day. A lease that has already lapsed gives a
    // negative remainder and is still renewed.
    if (remainingMs > 7_776_000_000L) return null // more than 90 days left, don't churn the blobs

    return try {
        publishEventFromApp(event, shared.toChoices(), ruleToNL, notesStore)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Logger.warning(LogTags.EVENT_LINK, "Lease renewal failed: ${e.message}", throwable = e, eventId = event.id)
        null
    }
}
