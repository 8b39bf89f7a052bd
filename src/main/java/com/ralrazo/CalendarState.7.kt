package com.ralrazo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.EventRepository
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.models.SharingMember
import com.ralrazo.sharing.Clashes
import com.ralrazo.sharing.OnYourCalendar
import com.ralrazo.sharing.OnYourCalendarStatus
import com.ralrazo.sharing.PartnerAnswer
import com.ralrazo.sharing.sync.PartnerEventsWatch
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate

/**
 * Holds the shared-calendar view state; eventResponses, knownPartnerTagIds, sharingMembers and
 * selfMemberId are Compose state, so composables that read them update when they change.
 */
class CalendarState(
    val repository: EventRepository,
    private val BusyColour: ColourLightDark
) {

    /** What each member has answered about each shared event, keyed by (event id, member id). */
    private var eventResponses by mutableStateOf(repository.eventResponses())

    /** Ids of the tags that belong to partners rather than to you. */
    private var knownPartnerTagIds by mutableStateOf<Set<String>>(emptySet())

    /** Everyone sharing a calendar, including yourself. */
    private var sharingMembers by mutableStateOf<List<SharingMember>>(emptyList())

    /** Filters each day of the feed separately, keeping the feed grouped by occurrence date. */
    private fun shownInFeed(feed: List<EventInstance>): List<EventInstance> =
        feed.groupBy { it.occurrenceDate }.values.flatMap(::shownOn)

    /** A partner's event that they publish only as busy time. */
    private fun isBusyRow(instance: EventInstance): Boolean =
        instance.event.ownerId != null && instance.event.publishAsBusy

    /** Shows the event as "<owner> Is Busy" in the busy colour; unchanged when the owner has no name. */
    private fun asBusyClash(instance: EventInstance): EventInstance {
        // An instance gets its owner from stampOwner; without one it keeps its own title and
        // colour.
        val name = instance.owner?.displayName ?: return instance
        return instance.copy(
            event = instance.event.copy(title = "$name Is Busy", eventColour = BusyColour)
        )
    }

    private fun isOnYourCalendar(instance: EventInstance): Boolean =
        OnYourCalendar.includes(instance.event, selfMemberId, eventResponses)

    /**
     * With no owner selected, a partner's event that is on your calendar carries your own
     * tags, leaving out the partners' ones.
     */
    private fun asShown(instance: EventInstance): EventInstance {
        if (selectedOwnerId == null && isOnYourCalendar(instance)) {
            return OnYourCalendar.withYourTags(
                instance,
                tags.filter { it.id !in knownPartnerTagIds }
            )
        }
        return instance
    }

    /** People whose calendars are shared with you, without yourself. */
    val shareableMembers: List<SharingMember>
        get() = sharingMembers.filterNot { it.isSelf }

    /** Send an event to a member again. */
    fun resendEventTo(eventId: String, memberId: String) {
        repository.resendEventTo(eventId, memberId)
        // Signalled after the resend is stored, so anything watching partner events reloads with
        // it.
        PartnerEventsWatch.changed()
    }

    /**
     * Whose calendar an event sits on — null for one of your own or when the owner is not
     * among the sharing members.
     */
    fun ownerOf(series: EventSeries): EventOwner? {
        val ownerId = series.ownerId ?: return null
        val member = sharingMembers.firstOrNull { it.memberId == ownerId } ?: return null
        // The name comes from the current sharing member, not from anything stored on the series.
        return EventOwner(member.memberId, member.displayName)
    }

    /**
     * An event from a partner's calendar is read-only on yours. Logs a warning and
     * returns true when the action is refused for that reason.
     */
    private fun refusesPartnerEvent(series: EventSeries?, action: String): Boolean {
        // Your own events have no owner id and are never refused; a missing series is not refused
        // either.
        if (series == null || series.ownerId == null) return false
        Logger.warning(
            LogTags.CALENDAR_STATE,
            "Refused to $action '${series.title}': it belongs to someone " +
                "you share a calendar with, so it is read-only here",
            eventId = series.id
        )
        return true
    }

    /** Whether the owner of the event lets you edit it. */
    fun ownerLetsYouEdit(event: EventSeries): Boolean =
        OnYourCalendar.letsYouEdit(event, selfMemberId)

    /** Where a partner's event stands on your calendar. */
    fun onYourCalendarStatus(event: EventSeries): OnYourCalendarStatus =
        OnYourCalendar.status(event, selfMemberId, eventResponses)

    /**
     * Answer a partner's event: hide it, show it again, decline it, or take the
     * decline back.
     */
    fun answerPartnerEvent(event: EventSeries, answer: PartnerAnswer) {
        // The repository calls receive the id OnYourCalendar.answeredId gives, not necessarily
        // event.id.
        val eventId = OnYourCalendar.answeredId(event)
        when (answer) {
            PartnerAnswer.Hide -> repository.hideEvent(eventId)
            PartnerAnswer.ShowAgain -> repository.unhideEvent(eventId)
            PartnerAnswer.Decline -> repository.declineEvent(eventId)
            PartnerAnswer.AddBack -> repository.withdrawDecline(eventId)
        }
        // Watchers are told after the repository write, whichever of the four answers was given,
        // so a re-read sees it.
        PartnerEventsWatch.changed()
    }

    /** Ids of the members who declined this event. */
    fun declinedBy(eventId: String): Set<String> =
        eventResponses
            .filter { it.key.first == eventId && it.value == EventResponse.DECLINED }
            .keys.mapTo(mutableSetOf()) { it.second }

    /** Checks the event against the member's calendar for clashes, off the main thread. */
    suspend fun checkClash(event: EventSeries, member: SharingMember): String? =
        withContext(Dispatchers.Default) {
            Clashes.check(repository, event, member.memberId, member.displayName)
        }

    /**
     * Partner tag ids as they stood at the last tag read; null before any read has happened.
     */
    private var tagsReadWithPartnerTags: Set<String>? = null


    /** Re-reads your tags when the partner tag ids differ from those of the last read. */
    private fun refreshTagsIfPartnersChanged() {
        val theirs = repository.partnerTagIds()
        // Set equality compares contents, so a fresh set with the same partner tag ids, in any
        // order, skips the re-read.
        if (theirs == tagsReadWithPartnerTags) return

        // The ids are recorded before the tags are read, pairing this read with the partner ids
        // that prompted it.
        tagsReadWithPartnerTags = theirs
        tags = repository.yourTags()
    }


    /**
     * Attach each shared event's owner from the sharing members. Your own events and
     * events whose owner is unknown pass through.
     */
    private fun stampOwners(
        window: Map<LocalDate, List<EventInstance>>
    ): Map<LocalDate, List<EventInstance>> {
        // Yourself is left out, so an event whose owner id is your own member id keeps a null
        // owner.
        val members = sharingMembers.filterNot { it.isSelf }.associateBy { it.memberId }
        // With no partners there is nothing to attach, and the window is returned without being
        // copied.
        if (members.isEmpty()) return window
        return window.mapValues { (_, dayEvents) ->
            dayEvents.map { stampOwner(it, members) }
        }
    }

    private fun stampOwner(
        instance: EventInstance,
        members: Map<String, SharingMember>
    ): EventInstance {
        // An instance that already has an owner is kept as it is, so stamping the same window
        // twice changes nothing.
        if (instance.owner != null) return instance
        val ownerId = instance.event.ownerId ?: return instance
        val member = members[ownerId] ?: return instance
        // The series' publishAsBusy flag is carried onto the instance along with the owner.
        return instance.copy(
            owner = EventOwner(member.memberId, member.displayName),
            publishAsBusy = instance.event.publishAsBusy
        )
    }


    /** Events of the current month, attributed. */
    private suspend fun loadWindow(): Map<LocalDate, List<EventInstance>> {
        return attributed(repository.getEvents(currentMonth))
    }

    /** A whole year, 1 January to 31 December. */
    suspend fun loadYear(year: Int): Map<LocalDate, List<EventInstance>> =
        loadRange(LocalDate(year, 1, 1), LocalDate(year, 12, 31))

    /** Which member you are. */
    private var selfMemberId by mutableStateOf(repository.selfMemberId())

}
