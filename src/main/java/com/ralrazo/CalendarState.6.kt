package com.ralrazo

import com.ralrazo.ics.SourceFields
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.Clashes
import com.ralrazo.sharing.eventlink.InviteCalendar
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.sharing.receivedEventLinks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * Central state manager for the calendar application.
 */
class CalendarState {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private companion object

    /** Marks an invite the organiser has since cancelled or un-invited you from, from live calendar state. */
    private fun refreshCrossedOutInvites() {
        scope.launch(Dispatchers.Default) {
            val gone = setOf("cancelled", "uninvited")
            // If the links can't be read, this is treated as no invites, so both sets below end up
            // empty.
            val received = runCatching { receivedEventLinks() }.getOrDefault(emptyList())
                .filter { it.calendarEventId != null }
            // If two links share a source id, the later link's rid is kept.
            val receivedByCalendar = received.associate { InviteCalendar.sourceId(it.rid) to it.rid }
            val crossed = received.filter { it.event.change?.field in gone }
                .map { InviteCalendar.sourceId(it.rid) }.toHashSet()
            // The repository is read only when some received invite sits on a calendar.
            val inPlace = if (receivedByCalendar.isEmpty()) emptyMap() else repository.getAllCopies()
            // On a duplicate event id, the in-place match found through the copy's sources wins
            // over the link's own copyEventIds, because the right-hand map of the plus overrides
            // the left.
            val copies = received
                .flatMap { link -> link.copyEventIds.map { it to link.rid } }.toMap() +
                inPlace.mapNotNull { (eventId, sources) ->
                    sources.firstNotNullOfOrNull { receivedByCalendar[it.sourceId] }?.let { eventId to it }
                }.toMap()
            // Copies of invites the organiser has cancelled — by status, or struck out
            // while still on the calendar.
            val struckCopyIds = received.filter { InviteCalendar.sourceId(it.rid) in crossed }
                .flatMap { it.copyEventIds }.toHashSet() +
                received.flatMap { it.struckEventIds } +
                inPlace.filterValues { sources ->
                    sources.any { it.remoteId.startsWith(InviteCalendar.struckUid(receivedByCalendar[it.sourceId] ?: return@any false)) }
                }.keys
            val struckLocally = inPlace.filterValues { sources ->
                sources.any { it.sourceId in crossed }
            }
            val next = struckCopyIds + struckLocally.keys
            // Each value is assigned only when it differs, so an unchanged result leaves the
            // current value in place.
            if (next != crossedOutInvites) crossedOutInvites = next
            if (copies != inviteCopies) inviteCopies = copies
        }
    }

    /** The received invite this series is a copy of, if it is one. */
    fun inviteOnCalendar(series: EventSeries): ReceivedEvent? {
        val rid = inviteCopies[series.id] ?: return null
        // A failed read of the links gives null, the same as when no copy is found.
        return runCatching { receivedEventLinks() }.getOrDefault(emptyList()).firstOrNull { it.rid == rid }
    }

    /** True — and logged — when [action] on this series would change an invite's copy.
     *  The one exception is an edit that leaves the source fields as they were. */
    private fun refusesInviteCopy(series: EventSeries?, action: String, edited: EventSeries? = null): Boolean {
        if (series == null || series.id !in inviteCopies) return false
        // An edit that keeps the source fields as they were is let through even on a copy.
        if (edited != null && SourceFields.of(edited) == SourceFields.of(series)) return false
        Logger.warning(LogTags.CALENDAR_STATE, "Refused to $action '${series.title}': it is an invite's copy, so only its organiser changes it", eventId = series.id)
        return true
    }

    /** Every member's events on a date that match the tag filter — regardless of the
     *  selected member/everyone. */
    fun everyoneOn(date: LocalDate): List<EventInstance> = (loadedEvents[date] ?: emptyList()).filter { matchesTagFilter(it) }

    private fun belongsToSelectedMember(instance: EventInstance): Boolean {
        // With no member selected, rows that have no owner or are on your calendar count as yours.
        val memberId = selectedOwnerId ?: return instance.owner == null || isOnYourCalendar(instance)
        return instance.owner?.memberId == memberId
    }

    /**
     * What [day] shows for the member you're looking at.
     *
     * The member's own rows are shown as themselves. In the everyone's-calendar view a
     * busy entry that overlaps one of your rows is shown as a busy clash; other busy
     * entries are left out.
     */
    private fun shownOn(day: List<EventInstance>): List<EventInstance> {
        // Busy rows are left out here, so a busy row is never counted as clashing with another
        // busy row.
        val yours = day.filter { !isBusyRow(it) && belongsToSelectedMember(it) }
        return day.mapNotNull { instance ->
            when {
                isBusyRow(instance) -> if (selectedOwnerId == null && yours.any { Clashes.overlap(instance.event, it.event) }) {
                    asBusyClash(instance)        // it clashes with one of your rows
                } else {
                    null                      // no clash to show, so the busy row is left out
                }
                belongsToSelectedMember(instance) -> asShown(instance)
                else -> null
            }
        }
    }

}
