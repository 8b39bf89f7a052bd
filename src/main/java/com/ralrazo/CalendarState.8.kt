package com.ralrazo

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.EventRepository
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventTag
import com.ralrazo.models.UserTimeZonePeriod
import com.ralrazo.search.EventSearch
import com.ralrazo.search.EventsSearch
import com.ralrazo.sharing.OnYourCalendar
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.components.PartnerTags
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

class CalendarState(
    private val repository: EventRepository
) {
    /** Loads the events between [from] and [to], attributes them to their owners and keeps only
     *  the days that still have shown events. */
    suspend fun loadRange(from: LocalDate, to: LocalDate): Map<LocalDate, List<EventInstance>> =
        attributed(repository.getEvents(from, to))
            .mapValues { (_, dayEvents) -> shownOn(dayEvents) }
            .filterValues { it.isNotEmpty() }

    /** Refreshes the sharing members, own member id and responses, records the partner tag ids
     *  seen in [window] and stamps each event with its owner. */
    private suspend fun attributed(
        window: Map<LocalDate, List<EventInstance>>
    ): Map<LocalDate, List<EventInstance>> {
        sharingMembers = repository.getSharingMembers()
        selfMemberId = repository.selfMemberId()
        eventResponses = repository.eventResponses()
        // Only events with an owner id are counted, preloaded tag ids are dropped, and the set
        // keeps first-seen order with no duplicates.
        val partnerTags = window.values.flatten()
            .filter { it.event.ownerId != null }
            .flatMapTo(LinkedHashSet()) { instance -> instance.event.tags.map { it.id } }
            .filterNotTo(LinkedHashSet(), OnYourCalendar::isPreloaded)
        // Reassigns only when an unseen id appears, so ids are added and never removed here.
        if (!knownPartnerTagIds.containsAll(partnerTags)) {
            knownPartnerTagIds = knownPartnerTagIds + partnerTags
        }
        refreshTagsIfPartnersChanged()
        return stampOwners(window)
    }

    val partners: List<PartnerTags> by derivedStateOf { sharingMembers.map(::PartnerTags) }

    val filterTags: List<EventTag> by derivedStateOf {
        // Your own tags come first, then the tags you lack.
        tags + theirTagsYouLack(events.values.flatMap(::shownOn))
    }

    /** Tags on partners' shown events that are not among your own tags, one per id. */
    private fun theirTagsYouLack(shown: List<EventInstance>): List<EventTag> {
        val yourIds = tags.mapTo(LinkedHashSet()) { it.id }
        // Only owned events count; the None tag and ids you already have are skipped, keeping the
        // first tag per id.
        return shown.filter { it.owner != null }
            .flatMap { it.event.tags }
            .filter { it.id != EventTag.none.id && it.id !in yourIds }
            .distinctBy { it.id }
    }

    fun selectOwner(ownerId: String?) {
        // Choosing the current owner again returns early, keeping the tag filter and skipping the
        // search refresh.
        if (ownerId == selectedOwnerId) return
        selectedOwnerId = ownerId
        tagFilter = TagFilterState.None
        eventsSearch.refresh()
    }

    val eventSearch: EventSearch = EventSearch(repository)

    val eventsSearch: EventsSearch = EventsSearch(repository)

    private var upcomingEventFeed: List<EventInstance> by mutableStateOf(emptyList())

    private var pastEventFeed: List<EventInstance> by mutableStateOf(emptyList())

    /**
     * Both feed cursors start at today in the system time zone when this state is created.
     */
    private var nextUpcomingLoadStart: LocalDate by mutableStateOf(Clock.System.todayIn(TimeZone.currentSystemDefault()))

    private var nextPastLoadEnd: LocalDate by mutableStateOf(Clock.System.todayIn(TimeZone.currentSystemDefault()))

    private var upcomingFeedLoading: Boolean by mutableStateOf(false)

    private var pastFeedLoading: Boolean by mutableStateOf(false)

    private var upcomingFeedSettled: Boolean by mutableStateOf(false)

    private var pastFeedSettled: Boolean by mutableStateOf(false)

    fun isEventsFeedSettled(isUpcoming: Boolean): Boolean =
        if (isUpcoming) upcomingFeedSettled else pastFeedSettled

    var userTimeZonePeriods: List<UserTimeZonePeriod> by mutableStateOf(emptyList())
        internal set
}
