package com.ralrazo

import com.ralrazo.data.EventRepository
import com.ralrazo.data.tickTask
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTasks
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.PhoneNumber
import com.ralrazo.sharing.answerEventLink
import com.ralrazo.sharing.forgetCancelledDate
import com.ralrazo.sharing.putEventLinkOnCalendar
import com.ralrazo.sharing.eventlink.InviteCalendar
import com.ralrazo.sharing.eventlink.ReceivedEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CalendarState(
    private val repository: EventRepository,
    private val scope: CoroutineScope,
) {
    /** The ids of the tasks ticked on this occurrence. */
    suspend fun taskTicksOn(occurrence: OccurrenceKey): Set<String> =
        repository.ticksOn(occurrence)

    /** See [tickTask]. */
    suspend fun setTaskTicked(
        event: EventSeries,
        occurrence: OccurrenceKey,
        taskId: String,
        ticked: Boolean,
    ) {
        // The refusal is checked on the stored event before anything is written; when it refuses,
        // nothing is ticked and the alerts stay as they were.
        if (refusesPartnerEvent(findRawEvent(event.id), "tick a task")) return
        tickTask(repository, event, occurrence, taskId, ticked)
        // Alerts are rearmed only after the tick is stored, so they see the new state.
        repository.rearmAlerts()
        refreshEvents()
    }

    private fun showTasks(eventId: String, tasks: EventTasks) {
        // Lists without the event are kept as they are; only entries with a matching id get the
        // new tasks.
        loadedEvents = loadedEvents.mapValues { (_, eventInstances) ->
            if (eventInstances.none { it.id == eventId }) {
                eventInstances
            } else {
                eventInstances.map {
                    if (it.id == eventId) {
                        it.copy(event = it.event.copy(tasks = tasks))
                    } else it
                }
            }
        }
        // The open detail keeps its date, and only its tasks change, only when it shows this
        // event.
        selectedEventDetail?.let { (it, date) ->
            if (it.id == eventId) {
                selectedEventDetail = it.copy(tasks = tasks) to date
            }
        }
    }

    private fun showLinks(eventId: String, links: List<EventLink>) {
        loadedEvents = loadedEvents.mapValues { (_, eventInstances) ->
            if (eventInstances.none { it.id == eventId }) {
                eventInstances
            } else {
                eventInstances.map {
                    if (it.id == eventId) {
                        it.copy(event = it.event.copy(links = links))
                    } else it
                }
            }
        }
        selectedEventDetail?.let { (it, date) ->
            if (it.id == eventId) {
                selectedEventDetail = it.copy(links = links) to date
            }
        }
    }

    fun replaceLinks(eventId: String, links: List<EventLink>) {
        // When the save fails, return before anything on screen changes.
        if (!stored("save the links") { repository.replaceLinks(eventId, links) }) return
        // Show the new links at once; then refresh.
        showLinks(eventId, links)
        refreshEvents()
    }

    fun replacePhoneNumbers(eventId: String, numbers: List<PhoneNumber>) {
        if (!stored("save the phone numbers") {
                repository.replacePhoneNumbers(eventId, numbers)
            }) {
            return
        }
        // Show the new numbers at once; then refresh.
        showPhoneNumbers(eventId, numbers)
        refreshEvents()
    }

    fun replaceTasks(eventId: String, tasks: EventTasks) {
        if (refusesPartnerEvent(findRawEvent(eventId), "change tasks")) return
        // Show the new tasks at once; then save them.
        showTasks(eventId, tasks)
        // The tasks are already on screen; saving, rearming alerts and refreshing run later in
        // this order, so the refresh reads the saved tasks.
        scope.launch {
            repository.replaceTasks(eventId, tasks)
            repository.rearmAlerts()
            refreshEvents()
        }
    }

    /** Deletes the invite's copied events and clears its calendar link. */
    fun takeInviteOffCalendar(rid: String) {
        scope.launch(Dispatchers.Default) {
            // The events are deleted first, then the link is cleared; the refresh comes last so it
            // sees both.
            repository.deleteEventsBySource(InviteCalendar.sourceId(rid))
            putEventLinkOnCalendar(rid, null)
            refreshEvents()
        }
    }

    /** The copied events stay, but are no longer tied to the invite. */
    fun keepInviteAsLastCopy(rid: String) {
        scope.launch(Dispatchers.Default) { repository.forgetEventSource(InviteCalendar.sourceId(rid)) }
    }

    /** See [forgetCancelledDate]. */
    fun removeCancelledDate(rid: String, date: String) {
        // A null result leaves the calendar untouched.
        val refreshed = forgetCancelledDate(rid, date) ?: return
        // Put the updated copy back on the calendar.
        putInviteOnCalendar(refreshed)
    }

    /** Sends the answer to the invite and puts the answered copy on or off the calendar. */
    suspend fun answerInviteCopy(
        received: ReceivedEvent,
        answer: String,
        name: String? = null,
    ) {
        val refreshed = answerEventLink(received.fragment, answer, name)
        // Only Going puts the invite on the calendar; any other answer takes it off.
        if (answer == "GOING") {
            putInviteOnCalendar(refreshed)
        } else {
            // The rid comes from the answered copy, not from the received event.
            takeInviteOffCalendar(refreshed.rid)
        }
    }
}
