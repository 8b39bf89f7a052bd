package com.ralrazo.sharing

import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.sharing.eventlink.GuestListChoices
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.LinkRecord
import com.ralrazo.sharing.eventlink.PlusOnePlace
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.sync.InviteRequest
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * How this device reaches the phone it's linked to.
 *
 * Invitations are changed only by asking the phone. Asking and reading the
 * answer are two different calls.
 */
object LinkedInvites {
    /** The phone, as seen from the watch. */
    interface Link {
        /** What the phone currently sends through. */
        fun invites(): List<SharedEvent>

        /** Asks the phone to change one event's invitations. */
        fun ask(request: InviteRequest)

        /** Stops one request being sent, or forgets an answer. */
        fun forget(requestId: String)

        /** Where each request got to, and its answer once it has one. */
        fun requests(): List<PhoneRequest>
    }

    /** Whether a phone is linked. */
    val isLinked: Boolean get() = link != null

    /** Turns the link on and off. */
    var link: Link? = null
        set(value) {
            // Observers refresh when a phone is linked or unlinked, as well as when requests
            // change.
            field = value
            changed()
        }

    /** Bumped whenever anything here changes. */
    private val version = MutableStateFlow(0)

    /** Observe this to refresh when linked invitations update. Its value is meaningless. */
    val changes: StateFlow<Int> = version.asStateFlow()

    /**
     * A StateFlow skips a value equal to its current one, so each call bumps the counter to make
     * sure observers hear about it.
     */
    fun changed() {
        version.value += 1
    }

    /**
     * What the phone sends through for one event, if it sends anything, with
     * the requests still outstanding for it laid over it.
     */
    fun sharedEventFor(eventId: String): SharedEvent? {
        val current = link ?: return null
        // A failing link call reads as "nothing sent" or "no requests", never as an exception.
        val sent = runCatching { current.invites() }.getOrNull()
            ?.firstOrNull { it.eventId == eventId && it.isLive() }
        val waiting = runCatching { current.requests() }.getOrDefault(emptyList())
            .filter { it.request.eventId == eventId && it.isOutstanding }
        var shown = sent
        // Only the latest outstanding request of each kind is laid over. Publish goes first, so a
        // later guest-list request decides the guest list. A guest-list request shows nothing if
        // neither the phone nor a publish request gives an event.
        waiting.lastOrNull { it.request.action == "publish" }?.request?.choices?.let {
            shown = withChoices(shown, eventId, it)
        }
        waiting.lastOrNull { it.request.action == "guest-list" }?.request?.guestList?.let { guests ->
            shown = shown?.copy(guestList = guests)
        }
        return shown
    }

    /** Every request made of the phone for one event. */
    fun requestsFor(eventId: String): List<PhoneRequest> {
        // Unlinked, or a link that throws, gives an empty list.
        val requests = runCatching { link?.requests() }.getOrNull() ?: emptyList()
        return requests.filter { it.request.eventId == eventId }
    }

    /** The sender shown on the most recent live shared event, if any. */
    fun lastFrom(): String? {
        val invites = runCatching { link?.invites() }.getOrNull() ?: emptyList()
        return invites.lastOrNull { it.isLive() }?.options?.from
    }

    /**
     * Asks the phone to share this event with what was chosen here. Returns
     * what [sharedEventFor] shows meanwhile, or the choices laid over an
     * empty event when it shows nothing.
     */
    fun publish(eventId: String, choices: InviteChoices): SharedEvent {
        ask(eventId, "publish", choices = choices)
        // Never null. With nothing shown yet, the choices are laid over a fresh event. Throws,
        // through ask, when unlinked.
        return sharedEventFor(eventId) ?: withChoices(null, eventId, choices)
    }

    /** Asks the phone to withdraw this event's invitations. */
    fun withdraw(eventId: String) = ask(eventId, "withdraw")

    /** Asks the phone to cancel this event. */
    fun cancel(eventId: String) = ask(eventId, "cancel")

    /** How long to wait between asking the phone whether anyone has written. */
    private const val CHECK_EVERY_MS = 60_000L

    /**
     * Kept in memory only and never cleared. With no entry, the first check for an event always
     * asks, because now minus 0 passes a minute.
     */
    private val lastCheck = mutableMapOf<String, Long>()

    /**
     * Asks the phone to see whether any guest has answered this event, at
     * most once a minute per event. Returns what [sharedEventFor] shows.
     */
    fun checkReplies(eventId: String): SharedEvent? {
        val now = Clock.System.now().toEpochMilliseconds()
        if (now - (lastCheck[eventId] ?: 0L) >= CHECK_EVERY_MS) {
            // Recorded before asking, so an ask that throws still holds off the next one for a
            // minute.
            lastCheck[eventId] = now
            ask(eventId, "check-replies")
        }
        return sharedEventFor(eventId)
    }

    /**
     * Asks that this event be matched to exactly the guests chosen here.
     * Returns what [sharedEventFor] shows meanwhile.
     */
    fun saveGuestListChoices(eventId: String, chosen: GuestListChoices): SharedEvent? {
        ask(eventId, "guest-list", guestList = chosen)
        return sharedEventFor(eventId)
    }

    /** Asks again afresh, for a request made earlier. */
    fun retry(request: PhoneRequest) {
        // Unlinked, a retry does nothing, where ask would throw.
        val current = link ?: return
        // The old request is forgotten and sent again under a new id and time.
        current.forget(request.request.id)
        current.ask(
            request.request.copy(
                id = newRequestId(),
                at = Clock.System.now().toEpochMilliseconds(),
            ),
        )
        changed()
    }

    /** Gives up on one request: it is no longer shown nor sent. */
    fun dismiss(request: PhoneRequest) {
        link?.forget(request.request.id)
        changed()
    }

    private fun ask(
        eventId: String,
        action: String,
        choices: InviteChoices? = null,
        guestList: GuestListChoices? = null,
    ) {
        // Throws IllegalStateException. The version is then not bumped.
        val current = link ?: error("This device is not linked to a phone")
        current.ask(
            InviteRequest(
                id = newRequestId(),
                eventId = eventId,
                action = action,
                choices = choices,
                guestList = guestList,
                at = Clock.System.now().toEpochMilliseconds(),
            ),
        )
        changed()
    }

    /** 12 random bytes as lowercase hex. */
    private fun newRequestId(): String =
        Random.nextBytes(12).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

    /** Replaces only what the phone is asked to change; existing invites keep the rest. */
    internal fun withChoices(shared: SharedEvent?, eventId: String, choices: InviteChoices): SharedEvent {
        // The link given to anything the phone has not made yet.
        val unsent = LinkRecord("", "", "")
        // The invite list becomes exactly the chosen drafts, so invites left out are dropped.
        // Existing ones keep their link and guests. New ones get places numbered 1..plusOnes, or
        // none when plusOnes is below 1.
        val invites = choices.invites.map { draft ->
            shared?.invite(draft.id)?.copy(
                name = draft.name,
                values = draft.values,
                personalNote = draft.personalNote,
                ticket = draft.ticket,
                plusOnes = draft.plusOnes,
            ) ?: Invite(
                id = draft.id,
                name = draft.name,
                values = draft.values,
                personalNote = draft.personalNote,
                ticket = draft.ticket,
                plusOnes = draft.plusOnes,
                link = unsent,
                places = (1..draft.plusOnes).map { PlusOnePlace(it, emptyList()) },
            )
        }
        // A null capacity removes the anyone link. An existing one keeps its link.
        val anyone = choices.anyoneCapacity?.let { capacity ->
            shared?.anyone?.copy(capacity = capacity) ?: AnyoneLink(unsent, capacity)
        }
        return (shared ?: SharedEvent(eventId, choices.options))
            .copy(options = choices.options, invites = invites, anyone = anyone)
    }
}
