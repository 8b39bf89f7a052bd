package com.ralrazo.sharing.sync

import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.eventlink.GuestListChoices
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.SharedEvent
import kotlin.coroutines.cancellation.CancellationException

/**
 * Carries out the invite requests waiting for this phone and records an
 * answer for each one.
 *
 * @param actions the methods it calls to do the actual work.
 */
class PhoneInviteDesk(
    private val repository: SharedCalendarRepository,
    private val actions: Actions,
    private val now: () -> Long,
) {

    /** The work a request can ask for, by name. */
    interface Actions {
        suspend fun publish(event: EventSeries, choices: InviteChoices)
        suspend fun withdraw(eventId: String)
        suspend fun cancel(eventId: String)
        suspend fun checkReplies(eventId: String)

        /**
         * Saves the Guest List choices for an event. Null when the phone has
         * no invites for the event.
         */
        fun saveGuestList(eventId: String, choices: GuestListChoices): SharedEvent?
    }

    /**
     * Carry out everything waiting, marking each one done as it finishes.
     *
     * A request that fails is marked failed with the reason.
     *
     * @return how many requests were answered.
     */
    suspend fun answerAll(): Int {
        val waiting = repository.requestsForPhone()

        waiting.forEach { request ->
            val answer = try {
                carryOut(request)
                InviteAnswer(worked = true, at = now())
            } catch (failure: Throwable) {
                if (failure is CancellationException) throw failure
                SharingLog.e("Invites: could not ${request.action} for ${request.eventId}", failure)
                InviteAnswer(worked = false, note = wordsFor(failure), at = now())
            }

            // Only now, after the work has been tried, is the answer recorded
            repository.answerRequest(request.id, answer)
        }

        // The count includes failed requests, since each still gets an answer.
        return waiting.size
    }

    /**
     * Route one request to the action that can actually do it.
     */
    private suspend fun carryOut(request: InviteRequest) {
        // Unknown action names fail with a message instead of being skipped, so every request
        // still gets an answer recorded.
        when (request.action) {
            "publish" -> {
                val choices = request.choices
                    ?: throw Problem("The request had nothing to publish.")
                // Publishing needs the whole series from local storage; an event not stored yet
                // fails this request and it is answered as failed.
                val event = repository.getAllRawEvents()
                    .firstOrNull { it.id == request.eventId }
                    ?: throw Problem("This event hasn't reached your phone yet. Try again in a moment.")
                actions.publish(event, choices)
            }
            "withdraw" -> actions.withdraw(request.eventId)
            "cancel" -> actions.cancel(request.eventId)
            "check-replies" -> actions.checkReplies(request.eventId)
            "guest-list" -> {
                val choices = request.guestList
                    ?: throw Problem("The request had no Guest List choices.")
                // A null result is reported as a failure, not as success.
                actions.saveGuestList(request.eventId, choices)
                    ?: throw Problem("Your phone has no invites for this event.")
            }
            else -> throw Problem("Your phone needs updating to do this.")
        }
    }

    /**
     * Problem messages are reported as they stand; other failures get a prefix. For example, a
     * message "timeout" becomes "Your phone couldn't reach the server. (timeout)", and a null
     * message leaves just the first sentence.
     */
    private fun wordsFor(failure: Throwable): String = when (failure) {
        is Problem -> failure.message.orEmpty()
        else -> "Your phone couldn't reach the server." +
            (failure.message?.let { " ($it)" }.orEmpty())
    }

    /** A failure whose message is reported as it stands. */
    private class Problem(message: String) : Exception(message)
}
